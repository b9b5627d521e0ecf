package com.cydevia.lagudadali;

/**
 * One entry of an AudioCacheMap: the local file name of a downloaded link and its status.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** True while the downloaded file is on disk. */
    public boolean cached;
    public String filename = "";
    public Status status = Status.NONE;
    /** Playlist position the item was last used at; -1 for none. */
    public int slot = -1;
    /** Where playback of the item was left, in milliseconds. */
    public int position;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.filename = filename;
        item.status = status;
        item.slot = slot;
        item.position = position;
        return item;
    }
}
