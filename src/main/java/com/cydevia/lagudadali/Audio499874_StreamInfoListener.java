package com.cydevia.lagudadali;

final class Audio499874_StreamInfoListener implements StreamInfoTask.Listener {
    final Audio499874 audio;
    final AudioItem item;

    Audio499874_StreamInfoListener(Audio499874 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String address, int code) {
        // Only a page without a usable status line keeps the address. A connection failure leaves
        // lastBadHtml as it was.
        if (code == StreamInfoTask.ERROR_BAD_STATUS_LINE || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
            audio.lastBadHtml = address;
        }
    }
}
