package com.cydevia.lagudadali;

final class Audio499874_TrackInfoFallback implements Runnable {
    final Audio499874 audio;
    final AudioItem item;

    Audio499874_TrackInfoFallback(Audio499874 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fallback fills only the item's title and description and blanks the rest before
        // showing the track info dialog.
        audio.removeDialog(Audio499874.DID_TRACKINFO_WAIT);
        audio.trackInfoTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio499874.DID_TRACKINFO);
    }
}
