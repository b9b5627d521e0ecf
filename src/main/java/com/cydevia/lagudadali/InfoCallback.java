package com.cydevia.lagudadali;

/** Receives the information found for a track, or null when none was found. */
public interface InfoCallback {
    void onInfo(TrackInfo info);
}
