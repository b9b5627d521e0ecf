package com.cydevia.lagudadali;

import android.widget.Toast;

final class Audio499874$19 implements Runnable {
    final Audio499874 audio;

    Audio499874$19(Audio499874 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // This closes dialog 3 and shows a long toast instead of dialog 2.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
