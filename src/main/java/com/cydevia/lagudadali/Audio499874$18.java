package com.cydevia.lagudadali;

final class Audio499874$18 implements Runnable {
    final Audio499874 audio;
    final AudioItem item;

    Audio499874$18(Audio499874 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fallback fills only the item's title and description and blanks the rest before
        // showing dialog 2.
        audio.removeDialog(3);
        Audio499874.access$5300(audio);
        Audio499874.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio499874.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
