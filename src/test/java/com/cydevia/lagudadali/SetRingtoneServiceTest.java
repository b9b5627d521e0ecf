/*
 * Runs SetRingtoneService under Robolectric against an in-memory media provider. It checks that a
 * track is copied into the public sound folder for its type, inserted as a provider row with the
 * matching flag, and made the default ringtone, notification or alarm sound. setSound starts each
 * request through ServiceHost and waits for the service's single RINGTONE_SET or ERROR local
 * broadcast, which is recorded without its prefix. For remote tracks the test registers a cache
 * map with AudioCacheService under "audio_cache.dat" and removes it again in a finally block.
 */
package com.cydevia.lagudadali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Broadcast actions and intent extras are both this prefix followed by a name.
     */
    private static final String PREFIX = "com.cydevia.lagudadali.SetRingtoneService.";

    /** Plays the system's media provider: keeps the rows it is given and tells their type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the tests can read the rows the service inserted; onCreate clears it, so each
         * provider setup starts empty.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Uses the row count as the id, so the first insert gets id 1 and the second id 2;
            // getType and the URI asserts depend on this numbering.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Reverses insert's numbering, so id 1 reads rows.get(0); the MIME type is whatever
            // the service put in that row.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            // Delete, query and update have fixed answers and change nothing.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    private final ServiceHost host = new ServiceHost();
    private Application app;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed under MediaStore.AUTHORITY so the service's MediaStore inserts reach this
        // provider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the suffix, such as "RINGTONE_SET", so tests compare short names.
            broadcasts.add(intent.getAction().substring(PREFIX.length()));
        }
    };

    @After
    public void tearDown() {
        host.destroyAll();
        // Unregistered so this receiver does not collect broadcasts in later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Starts the service as Audio499874.setRingtoneFromTrack does and waits for its answer. */
    private String setSound(String track, AudioItem.TrackType kind, int type) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = track;
        // The title ends in the numeric type, so each row's TITLE shows which type it was set for.
        item.title = "Tone " + type;
        item.type = kind;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item.build());
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio499874/playlist_937163_804629_499874");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        broadcasts.clear();
        app.startService(intent);
        host.await(() -> !broadcasts.isEmpty());
        // Each request must send exactly one broadcast.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void assetTrackBecomesEachDefaultSound() {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // For i = 0, "track1.wav" is set as the ringtone; it is expected in the ringtones folder
        // and as provider row 0 with id 1, with only IS_RINGTONE true.
        for (int i = 0; i < 3; i++) {
            assertEquals("RINGTONE_SET", setSound("track" + (i + 1) + ".wav", AudioItem.TrackType.ASSET, types[i]));
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track" + (i + 1) + ".wav");
            // More than 1000 bytes shows that real asset content was copied, not an empty file.
            assertTrue(file.length() > 1000);
            ContentValues row = MediaProvider.rows.get(i);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Tone " + types[i], row.getAsString(MediaStore.MediaColumns.TITLE));
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
            // The default URI must point at the inserted row: the content URI for the file's path
            // with id i + 1, as the provider numbered it.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void missingAssetIsAnErrorAndKeepsTheDefault() {
        assertEquals("ERROR", setSound("gone.wav", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM));
        // After the error the alarm default is still unset (null).
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void remoteTrackNeedsItsCachedFile() throws Exception {
        String uri = "http://127.0.0.1/remote.wav";
        // With no cached copy registered, the remote track fails.
        assertEquals("ERROR", setSound(uri, AudioItem.TrackType.REMOTE_FILE, RingtoneManager.TYPE_NOTIFICATION));

        // Builds a cache map with one flagged entry: a three-byte file at the path the map creates
        // for the URI.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        File cached = new File(cache.createFilePath(uri));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1, 2, 3});
        cache.setFilePath(uri, cached.getPath());
        cache.setFlag(uri, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            assertEquals("RINGTONE_SET", setSound(uri, AudioItem.TrackType.REMOTE_FILE, RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "remote.wav");
        // The copy keeps the cached bytes and takes the URI's last path segment as its name.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }
}
