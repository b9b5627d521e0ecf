package com.cydevia.lagudadali;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/** The listener's stored playback choices. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored "player_type" (a PlayerType name); STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
