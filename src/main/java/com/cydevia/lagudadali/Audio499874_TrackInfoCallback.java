/*
 * Takes the result of a track info lookup for one AudioItem and copies it into Audio499874's track
 * info fields. It then closes the wait dialog, clears the running task and pending track, and
 * opens the track info dialog.
 */
package com.cydevia.lagudadali;

final class Audio499874_TrackInfoCallback implements InfoCallback {
    final Audio499874 audio;
    final AudioItem item;

    Audio499874_TrackInfoCallback(Audio499874 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo itunesTrackInfo) {
        // The wait dialog closes and the track info dialog opens only after every track field is
        // assigned.
        audio.removeDialog(Audio499874.DID_TRACKINFO_WAIT);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with the item's title and description and a blank
        // artist, album and year.
        if (itunesTrackInfo != null) {
            audio.trackInfoArtist = itunesTrackInfo.artist;
            audio.trackInfoAlbum = itunesTrackInfo.album;
            audio.trackInfoYear = itunesTrackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrack = null;

        audio.showDialog(Audio499874.DID_TRACKINFO);
    }
}
