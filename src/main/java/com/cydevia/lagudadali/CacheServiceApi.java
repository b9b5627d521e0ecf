/*
 * Declares the calls a playback service makes on the download cache: looking items up by key,
 * reading their file names, paths and cached state, setting status, flag, slot and playback
 * position, and starting, downloading or deleting entries.
 */
package com.cydevia.lagudadali;

import android.app.PendingIntent;

/**
 * What a playback service asks of the download cache.
 */
public interface CacheServiceApi {
    CacheItem getItem(String key);
    boolean isDownloaded(String key);
    boolean isCached(String key);
    String getFilePath(String key);
    String getFileName(String key);
    String getCacheDirectory();
    void setItemStatus(String linkUrl, CacheItem.Status status);
    void setItemFlag(String linkUrl, boolean flag);
    void setPlaybackPosition(String key, int position);
    int getPlaybackPosition(String key);
    void setItemSlot(String linkUrl, int slot);
    void setItemSlotStatus(String linkUrl, int slot, CacheItem.Status status);
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean downloadItem(String linkUrl);
    boolean deleteItem(String fromUri);
}
