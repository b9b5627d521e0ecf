package com.cydevia.lagudadali;

import android.widget.Toast;

final class Audio499874_TrackInfoFailure implements Runnable {
    final Audio499874 audio;

    Audio499874_TrackInfoFailure(Audio499874 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // This closes the wait dialog and shows a long toast instead of the track info dialog.
        audio.removeDialog(Audio499874.DID_TRACKINFO_WAIT);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
