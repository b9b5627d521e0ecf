package com.cydevia.lagudadali;

final class Audio499874$16 implements StreamInfoTask.Listener {
    final Audio499874 audio;
    final AudioItem item;

    Audio499874$16(Audio499874 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio499874.access$3300(audio, item, metadata);
    }

    @Override
    public final void onError(String bad_html, int fail_code) {
        // Only codes -1 and -3 keep the HTML. Other failures leave lastBadHtml as it was.
        if (fail_code == -3 || fail_code == -1) audio.lastBadHtml = bad_html;
    }
}
