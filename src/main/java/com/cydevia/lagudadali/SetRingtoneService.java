/*
 * Runs one request per intent on the IntentService worker thread. It reads the track, the asset
 * folder and a RingtoneManager type from the intent extras. It then copies the audio to the public
 * folder for that type, registers the copy in MediaStore and makes it the type's default. A false
 * result and a caught IOException or RuntimeException all end in the same ERROR broadcast; only a
 * default that reads back as the new entry yields RINGTONE_SET. The result goes out through
 * LocalBroadcastManager, so only receivers in this app get it.
 */
package com.cydevia.lagudadali;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the system's ringtone, notification or alarm sound: copies it (an asset from
 * AUDIO_FOLDER, or the cached file of a remote track) into the shared folder for that kind of
 * sound, adds it to MediaStore and sets it as the default. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        try {
            // A missing type extra becomes -1, which matches no RingtoneManager type, so
            // setRingtone returns false.
            set = setRingtone(
                    (AudioItem) intent.getParcelableExtra("com.cydevia.lagudadali.SetRingtoneService.AUDIO_ITEM"),
                    intent.getStringExtra("com.cydevia.lagudadali.SetRingtoneService.AUDIO_FOLDER"),
                    intent.getIntExtra("com.cydevia.lagudadali.SetRingtoneService.RINGTONE_TYPE", -1));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to set the sound", e);
        }
        Intent result = new Intent(set ? "com.cydevia.lagudadali.SetRingtoneService.RINGTONE_SET"
                : "com.cydevia.lagudadali.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // The type picks the public directory and is checked before the item, so an unknown type
        // fails without opening anything.
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        else {
            return false;
        }
        if (item == null || item.uri == null) return false;

        InputStream in;
        if (item.isAsset()) {
            String assetName = item.uri;
            // A non-empty folder prefixes the asset path, e.g. folder "sounds" and uri "a.mp3"
            // open "sounds/a.mp3"; a null or empty folder opens the uri as is.
            if (folder != null && folder.length() > 0) assetName = folder + "/" + assetName;
            in = getAssets().open(assetName);
        }
        else {
            // A remote track must have been downloaded into the shared audio cache.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cache == null || !cache.isCached(item.uri)) return false;
            in = new FileInputStream(cache.getFilePath(item.uri));
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The copy is named after the last segment of the track's uri, or after its title when the
        // uri has no path segment; an existing file of that name is overwritten.
        File file = new File(dir, name != null ? name : item.title);
        try {
            // The directory is created before the output is opened, because opening a file in a
            // missing directory fails.
            dir.mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Setting the same track again replaces its old entry.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri newUri = getContentResolver().insert(contentUri, values);
        // A failed insert leaves no entry to set as the default.
        if (newUri == null) return false;

        // The system ignores a sound whose type it can't read, so the outcome is read back.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        return newUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }
}
