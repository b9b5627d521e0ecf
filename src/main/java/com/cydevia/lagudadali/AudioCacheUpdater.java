package com.cydevia.lagudadali;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (in memory too when that
 * map is registered) and writes the file, then broadcasts SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Runs as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.runInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !"com.cydevia.lagudadali.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.cydevia.lagudadali.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cydevia.lagudadali.extra.KEY");
        String path = intent.getStringExtra("com.cydevia.lagudadali.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);
            result = "SAVED";
        } catch (Exception ignored) {
        }
        Intent broadcast = new Intent("com.cydevia.lagudadali.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
