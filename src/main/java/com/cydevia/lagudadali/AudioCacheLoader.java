/*
 * Requests are handled one at a time on the IntentService worker thread. The MERGE_AND_DELETE flag
 * is not acted on here; it is only carried back in the broadcast so the receiver can decide what
 * to do with the loaded map.
 */
package com.cydevia.lagudadali;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads a cache file from the app's files dir into the static registry of AudioCacheService,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.cydevia.lagudadali.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.cydevia.lagudadali.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            File file = getFileStreamPath(filename);
            if (!file.exists()) result = "FILE_NOT_FOUND";
            else {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
                result = "LOADED";
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.cydevia.lagudadali.AudioCacheLoader.broadcast." + result);
        // Every category of a broadcast has to be matched, so receivers must list CATEGORY_DEFAULT
        // in their filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cydevia.lagudadali.extra.FILENAME", filename);
        broadcast.putExtra("com.cydevia.lagudadali.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
