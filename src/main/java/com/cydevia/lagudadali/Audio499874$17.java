package com.cydevia.lagudadali;

final class Audio499874$17 implements InfoCallback {
    final Audio499874 audio;
    final AudioItem item;

    Audio499874$17(Audio499874 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo itunesTrackInfo) {
        // Dialog 3 closes and dialog 2 opens only after every track field is assigned.
        audio.removeDialog(3);
        Audio499874.access$5300(audio);
        audio.trackInfoTitle = item.title;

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
        Audio499874.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio499874.access$5500(audio);

        audio.showDialog(2);
    }
}
