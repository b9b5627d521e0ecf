package com.cydevia.lagudadali;

/**
 * What a track information task found: the SHOUTcast status of a live stream, or the tags of a
 * file (its bitrate and now-playing text). The shared empty() instance, compared by reference,
 * means there are no details.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int streamStatus;
    public int currentListeners;
    public int currentListenersMax;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String nowPlaying = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getNowPlaying() {
        return nowPlaying != null ? nowPlaying : "";
    }
}
