/*
 * Keeps a per-playlist map of downloaded audio items in an Android service and runs four helper
 * services by intent: FileDownloader fetches files, AudioCacheSaver writes a map by filename,
 * AudioCacheLoader reads one, and AudioCacheUpdater records downloads in a map that is not the
 * current one. Requests arrive through onStartCommand or through bound calls. Results come back as
 * local broadcasts, which four inner receivers catch; they update the current cacheMap and
 * re-broadcast AudioCache events to listeners. Maps pass between services through the static
 * cacheMaps table keyed by filename. The downloadingSet and activeDownloadCount fields track
 * downloads in flight; when the count reaches zero, the map is saved if it changed and the
 * foreground notification is removed.
 */
package com.cydevia.lagudadali;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service to download, store, and restore downloaded files,
 * designed specifically for audio files. A per-playlist hashmap of
 * downloaded files  is stored and is associated with key strings being the
 * full linkUrl of the file. In addition to the file URL, the local cached
 * file name plus download status are stored in the hashmap.
 */

public class AudioCacheService extends Service implements CacheServiceApi {

    /**
     * Handles results from AudioCacheUpdater for downloads recorded in another playlist's map. On
     * SAVED, CANCELLED and ERROR it releases the key's slot in the download bookkeeping, but only
     * if this service still counts that key as pending. SAVED is the only action that
     * re-broadcasts the item as downloaded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagudadali.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudadali.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.cydevia.lagudadali.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.cydevia.lagudadali.extra.AUTOPLAY", false);
                    // When the download asked for autoplay, the caller-supplied PendingIntent is
                    // fired. A CanceledException is swallowed so that the bookkeeping below still
                    // runs.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.cydevia.lagudadali.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try { pendingIntent.send(); }
                            catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Only keys in downloadingSet count toward activeDownloadCount. A key this
                    // service never started is still re-broadcast as downloaded, but it does not
                    // decrement the count, so other running downloads keep the foreground
                    // notification.
                    if (isPending(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            // An empty set is dropped to null; isPending and addDownloading both
                            // treat null as an empty set.
                            if (downloadingSet.isEmpty()) downloadingSet = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        // The count is clamped at zero so stray results cannot push it negative.
                        // With two downloads started, the count goes 2 → 1 → 0; on the second
                        // result the map is saved if it changed and stopForeground(true) removes
                        // the notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(key, path);
                }
            } else if ("com.cydevia.lagudadali.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudadali.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // A cancelled update only releases the slot; nothing is re-broadcast to
                    // listeners.
                    if (isPending(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) downloadingSet = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cydevia.lagudadali.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudadali.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // A failed update is handled like a cancel: the slot is released and no
                    // AudioCache broadcast is sent.
                    if (isPending(key)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) downloadingSet = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra. A
     * normal load makes the loaded map current. A merge load folds the map read from another file
     * into the current playlist and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagudadali.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagudadali.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagudadali.extra.MERGE_AND_DELETE", false);
                    // For a merge, the map is looked up in cacheMaps under the loaded filename. If
                    // it is found, it takes over both listeners, absorbs the current map's entries
                    // through mergeFrom, and becomes cacheMap, stored under currentFilename.
                    if (mergeAndDelete) {
                        // A file is never merged into itself; otherwise the current playlist's own
                        // cache file would be deleted below.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap oldMap = getCacheMap(filename);
                            if (oldMap != null) {
                                oldMap.deleteListener = mapListener;
                                oldMap.statusListener = itemStatusListener;
                                if ((oldMap != cacheMap) && (cacheMap != null)) oldMap.mergeFrom(cacheMap);
                                cacheMap = oldMap;
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted asynchronously and the
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean result) {
                                                    // don't care if file deletion succeeded or failed
                                                }
                                            }
                                    );
                                    deleteTask.execute(new String[]{filePath});
                                }
                                // The merged file is flagged not-found in preferences and dropped
                                // from cacheMaps. lastChangeTime is bumped so that the next
                                // saveIfChanged writes the merged map under the current name.
                                markNotFound(AudioCacheService.this, filename);
                                if(cacheMaps != null) cacheMaps.remove(filename);
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A normal load is applied only if its file is still the current playlist,
                        // so the result of a load for a playlist already switched away from is
                        // ignored. selectCache(filename, true) merges the in-memory entries into
                        // the stored map.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(pendingFilename)) pendingFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFilename is cleared so that loadCache accepts this filename
                            // again later.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.cydevia.lagudadali.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagudadali.extra.FILENAME");
                // A cancel is reported only when it matches the load in flight; stale cancels are
                // dropped.
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.cydevia.lagudadali.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagudadali.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagudadali.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is only recorded in preferences for isNotFound.
                // For a normal load in flight, listeners get an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.cydevia.lagudadali.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagudadali.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagudadali.extra.MERGE_AND_DELETE", false);
                // Failures of merge loads are silent and leave the current load state untouched.
                if (mergeAndDelete) return;
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results for the save in flight. Each outcome reports to listeners,
     * clears savingFilename, and then starts the load waiting in pendingFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagudadali.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagudadali.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // lastSaveTime moves forward only on success. After a cancelled or failed
                    // save, isChanged stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.cydevia.lagudadali.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagudadali.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.cydevia.lagudadali.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagudadali.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles FileDownloader broadcasts. currentFile is true when the download was tagged, in
     * download(), with the filename of the playlist currently loaded. Otherwise a result is
     * applied only if the current map already reports the key as downloaded. The action checks are
     * separate ifs, but each action string matches only one of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.cydevia.lagudadali.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = ((intentFilename != null) && (intentFilename.equals(currentFilename)));
            if ("com.cydevia.lagudadali.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudadali.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // Marks the item DOWNLOADING and adds the key to downloadingSet, so later
                    // results for it count as pending.
                    if (currentFile || cacheMap.isDownloaded(key)) {
                        String path = intent.getStringExtra("com.cydevia.lagudadali.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addDownloading(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if ("com.cydevia.lagudadali.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudadali.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // Records the download in the current map: the flag goes to true and the
                    // status to DOWNLOADED.
                    if (currentFile || cacheMap.isDownloaded(key)) {
                        String path = intent.getStringExtra("com.cydevia.lagudadali.extra.TO_PATH");
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cydevia.lagudadali.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.cydevia.lagudadali.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try { pendingIntent.send(); }
                                catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // wasPending is captured before the key leaves downloadingSet, because
                        // isPending reads that set. Downloads for the current playlist always
                        // count as pending here.
                        boolean wasPending = (currentFile || isPending(key));
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) downloadingSet = null;
                        }
                        broadcastDownloaded(key, path);
                        if (wasPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // also notify AudioCacheUpdater if file is in different cache
                    if (!currentFile) {
                        // A download tagged with another playlist's cache file is handed to
                        // AudioCacheUpdater as a foreground service so that map records the file.
                        // The filename, key and path must all be non-empty.
                        String path = intent.getStringExtra("com.cydevia.lagudadali.extra.TO_PATH");
                        if ((intentFilename != null) && (!intentFilename.isEmpty())
                                && (key != null) && (!key.isEmpty())
                                && (path != null) && (!path.isEmpty())) {
                            Intent updaterIntent = new Intent(
                                    "com.cydevia.lagudadali.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // The original extras are copied first, so the three putExtra calls
                            // after it override any same-named values.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.cydevia.lagudadali.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updaterIntent.putExtra("com.cydevia.lagudadali.extra.KEY", key);
                            updaterIntent.putExtra("com.cydevia.lagudadali.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.cydevia.lagudadali.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudadali.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentFile || cacheMap.isDownloaded(key)) {
                        long progressBytes = intent.getLongExtra("com.cydevia.lagudadali.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.cydevia.lagudadali.extra.TOTAL_BYTES", 0);
                        String progressPath = intent.getStringExtra("com.cydevia.lagudadali.extra.TO_PATH");
                        String shortFileName = "";
                        if (progressPath != null) {
                            // The short name is the text after the last '/', or failing that the
                            // last '\\'. For example, "/music/a/song.mp3" gives "song.mp3"; a path
                            // with neither separator is used whole.
                            int ndx = progressPath.lastIndexOf('/');
                            if (ndx < 0) ndx = progressPath.lastIndexOf('\\');
                            if (ndx >= 0) shortFileName = progressPath.substring(ndx + 1);
                            else shortFileName = progressPath;
                        }
                        // The byte counts are cast to int for setProgress. The notification id
                        // matches the one passed to startForeground, so each update replaces the
                        // foreground notification in place.
                        Notification downloadNotification = getNotificationBuilder()
                                .setContentText(shortFileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(
                                R.id.audio_download_notification, downloadNotification);
                    }
                }
            }
            if ("com.cydevia.lagudadali.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudadali.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentFile || cacheMap.isDownloaded(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        // As with DOWNLOADED, the slot is released only for the current playlist's
                        // downloads or for keys this service still tracks.
                        if (currentFile || isPending(key)) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(key);
                                if (downloadingSet.isEmpty()) downloadingSet = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.cydevia.lagudadali.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cydevia.lagudadali.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentFile || cacheMap.isDownloaded(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.cydevia.lagudadali.extra.ERROR_MESSAGE");
                        // When the downloader supplied a message, it is sent in the FILE extra of
                        // the AudioCache ERROR broadcast. Otherwise broadcastError sends an empty
                        // FILE.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.cydevia.lagudadali.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.cydevia.lagudadali.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else broadcastError();
                        if (currentFile || isPending(key)) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(key);
                                if (downloadingSet.isEmpty()) downloadingSet = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * The capacity given to every AudioCacheMap that this service creates.
     */
    static int getDefaultCacheSize () { return 1024; }

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcastManager;
    private long lastSaveTime, lastChangeTime;
    /**
     * Names of the save and load in flight. An empty string means none; they are set to "" in
     * onCreate so equals checks never meet null.
     */
    private String savingFilename, loadingFilename;
    /**
     * A filename whose load waits for the current save to finish; the saver receiver starts it and
     * clears this field.
     */
    private String pendingFilename = "";
    private StatusListener statusListener;
    /**
     * The filename that cacheMap belongs to. It stays empty until selectCache runs, and downloads
     * are tagged with it.
     */
    String currentFilename = "";

    /**
     * Keys of downloads this service started or saw reported as DOWNLOADING. It is null rather
     * than empty when nothing is tracked.
     */
    private Set<String> downloadingSet;
    /**
     * The number of foreground-notification starts not yet matched by a download result. Only
     * showForegroundNotification increments it.
     */
    private int activeDownloadCount;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Each call counts one download and re-posts the foreground notification under the same id,
     * which replaces the previous one.
     */
    private void showForegroundNotification(Notification notify) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notify);
    }

    /**
     * Static, so the maps outlive a single service instance. The table is created lazily as a
     * ConcurrentHashMap and is reached through the public static accessors below.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    public static void putCacheMap(String filename, AudioCacheMap audioCacheMap) {
        // Null or empty filenames are ignored, and a null map removes the entry for that filename.
        if ((filename == null) || (filename.length() <= 0)) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (audioCacheMap == null) {
            cacheMaps.remove(filename);
            return;
        }
        cacheMaps.put(filename, audioCacheMap);
    }
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename == null) || (filename.length() <= 0)) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Reads the "notfound_" + filename flag from the private "AudioCacheService" preferences. It
     * expects a non-null filename; an empty one returns false without reading preferences.
     */
    static boolean isNotFound (Context context, String filename) {
        boolean result = false;
        if (filename.length() <= 0) return result;
        SharedPreferences preferences = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE);
        if (preferences != null) result = preferences.getBoolean(
                "notfound_".concat(filename), false);
        return result;
    }
    /**
     * Sets the same preference flag. apply writes asynchronously, and nothing shown here ever
     * clears the flag.
     */
    private static void markNotFound (Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0)) return;
        SharedPreferences preferences = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_".concat(filename), true);
        editor.apply();
    }

    /**
     * Compares millisecond timestamps. For example, a change at 1000 after a save at 900 gives
     * true; a save at 1200 makes it false until the next change.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * The intent carries only the filename, so the map is first published in cacheMaps under that
     * name. A second save of a filename already being saved is skipped.
     */
    private void startSaver (String filename, AudioCacheMap cacheMap) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (cacheMap == null) return;
        if (filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.cydevia.lagudadali.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }
    /**
     * Saves the current map under currentFilename; startSaver ignores the call while
     * currentFilename is empty.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }
    /**
     * Every AudioCache broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so a
     * receiver's IntentFilter must list that category to match.
     */
    private void broadcastSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudadali.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudadali.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled (String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudadali.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudadali.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The FILE extra is empty, meaning the error is not tied to a particular item.
     */
    final void broadcastError () {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudadali.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudadali.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * An item-specific error: FILE holds the link URL and ERROR_MESSAGE holds the text.
     */
    final void broadcastErrorMessage (String linkUrl, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudadali.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudadali.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cydevia.lagudadali.extra.FILE", linkUrl);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded (String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudadali.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudadali.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading (String linkUrl, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudadali.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudadali.extra.FROM_URI", linkUrl);
        intent.putExtra("com.cydevia.lagudadali.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded (String linkUrl, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudadali.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudadali.extra.FROM_URI", linkUrl);
        intent.putExtra("com.cydevia.lagudadali.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent instead of DOWNLOADED when download() finds the file already on disk and starts
     * nothing.
     */
    private void broadcastAlreadyInCache (String linkUrl, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudadali.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudadali.extra.FROM_URI", linkUrl);
        intent.putExtra("com.cydevia.lagudadali.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted (String linkUrl, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagudadali.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagudadali.extra.FROM_URI", linkUrl);
        intent.putExtra("com.cydevia.lagudadali.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports deletions driven by the map itself. It is attached to every map that becomes
     * current, and a failure turns into an item error with a localized message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleteResult(String fromUri, String filePath, boolean result) {
            if (result) broadcastDeleted(fromUri, filePath);
            else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
        }

    };

    /**
     * The field initializer runs before onCreate; onCreate replaces this map if it is null or
     * AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Built lazily on the "audio_cache" channel, which onCreate creates on Android O and later.
     * The builder is shared, so a content text or progress set on it persists into later builds;
     * download() resets the text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void addDownloading (String key) {
        // A set is created on first use because the field is nulled whenever it becomes empty.
        if (downloadingSet == null) downloadingSet = new ArraySet<>();
        downloadingSet.add(key);
    }

    /**
     * Attached to each current map. Every status change bumps lastChangeTime, so isChanged
     * triggers a later save. The change is then broadcast as STATUS_CHANGE with the enum name and
     * forwarded to statusListener when one is set.
     */
    private StatusListener itemStatusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cydevia.lagudadali.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cydevia.lagudadali.extra.STATUS", status.name());
            intent.putExtra("com.cydevia.lagudadali.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, giving clients direct
        // access to the public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This one has low importance, no
        // lights, no vibration, no badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // The map must carry itemStatusListener; otherwise status changes would not bump
        // lastChangeTime and saveIfChanged would never save.
        cacheMap.statusListener = itemStatusListener;

        // Each receiver is registered only once; the null checks keep a repeated onCreate from
        // adding a duplicate.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagudadali.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cydevia.lagudadali.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cydevia.lagudadali.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cydevia.lagudadali.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagudadali.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagudadali.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cydevia.lagudadali.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagudadali.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagudadali.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cydevia.lagudadali.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cydevia.lagudadali.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagudadali.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagudadali.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cydevia.lagudadali.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagudadali.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }

    }

    @Override
    public void onDestroy() {
        // All four receivers are unregistered first. The save-if-changed then runs while cacheMap
        // is still set, and afterwards the listeners are detached and the map is dropped, so the
        // accessors return their defaults.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only brings the service up. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
        // when no filename is given, and SET_ITEM does nothing. START_NOT_STICKY keeps the system
        // from recreating the service after it is killed.
        String action = intent.getAction();
        if (!action.equals("com.cydevia.lagudadali.AudioCache.action.START")) {
            if (action.equals("com.cydevia.lagudadali.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.cydevia.lagudadali.extra.FILENAME");
                if (((filename == null) || (filename.length() == 0))
                        && (currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.cydevia.lagudadali.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set and no change since the last save, no save is started;
                // without the flag, the save is unconditional.
                if ((!onlyIfChanged) || (isChanged())) save(filename);
            } else if (action.equals("com.cydevia.lagudadali.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.cydevia.lagudadali.extra.FILENAME");
                if (((filename == null) || (filename.length() == 0))
                        && (currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                loadCache(filename);
            } else if (action.equals("com.cydevia.lagudadali.AudioCache.action.SET_ITEM")) {

            } else if (action.equals("com.cydevia.lagudadali.AudioCache.action.DOWNLOAD")) {
                String linkUri = intent.getStringExtra("com.cydevia.lagudadali.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.cydevia.lagudadali.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.cydevia.lagudadali.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagudadali.extra.AUTOPLAY_INTENT");
                download(linkUri, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.cydevia.lagudadali.AudioCache.action.DELETE")) {
                String linkUri = intent.getStringExtra("com.cydevia.lagudadali.extra.FROM_URI");
                deleteItem(linkUri);
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    final void save (String filename) {
        // Saves regardless of isChanged, unlike saveIfChanged.
        startSaver(filename, cacheMap);
    }

    /**
     * These setters do nothing while cacheMap is null, as it is after onDestroy.
     */
    public final void setItemSlot(String linkUrl, int slot) {
        if (cacheMap != null) cacheMap.setSlot(linkUrl, slot);
    }
    public final void setItemSlotStatus(String linkUrl, int slot,
                                  CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setSlotStatus(linkUrl, slot, status);
    }
    public final void setItemStatus(String linkUrl, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(linkUrl, status);
    }
    public final void setItemFlag(String linkUrl, boolean flag) {
        if (cacheMap != null) cacheMap.setFlag(linkUrl, flag);
    }
    /**
     * Where playback of the item was left, in milliseconds; saved with the cache.
     */
    public final void setPlaybackPosition(String key, int position) {
        if (cacheMap != null) cacheMap.setPosition(key, position);
    }
    public final int getPlaybackPosition(String key) {
        // getItem falls back to CacheItem.empty() when there is no map, so this returns that
        // item's position.
        return getItem(key).position;
    }
    /**
     * For an unknown filename, a fresh empty map is registered and a load of that file is started;
     * the loader receiver later calls back here. For a known filename, the stored map gets the
     * listeners again and, if merged is set, absorbs the current map's entries. currentFilename is
     * updated in both cases.
     */
    final void selectCache (String filename, boolean merged) {
        AudioCacheMap audioCacheMap = getCacheMap(filename);
        if (audioCacheMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = itemStatusListener;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            audioCacheMap.deleteListener = mapListener;
            audioCacheMap.statusListener = itemStatusListener;
            if (merged && (cacheMap != null) && (audioCacheMap != cacheMap)) {
                audioCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = audioCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Returns true if the URI is already pending, its file is already on disk (status READY,
     * ALREADY_IN_CACHE sent), or a download was started. Returns false when there is no map, the
     * URI is empty, or no connection is available. overwrite=true skips the on-disk check and
     * always downloads again.
     */
    public final boolean download(String fromUri, boolean overwrite,
                            boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        boolean result = false;
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String filePath = cacheMap.getFilePath(fromUri);
                    // A cached entry whose file has vanished falls through and is downloaded
                    // again.
                    if ((new File(filePath)).exists()) {
                        result = true;
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, filePath);
                    }
                }
                if (!result) {
                    if (ConnectionChecker.isAvailable()) {
                        // The foreground start is counted before FileDownloader is launched, so
                        // each started download adds one to activeDownloadCount, which its result
                        // decrements.
                        showForegroundNotification(getNotificationBuilder()
                                .setContentText("")
                                .build());
                        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                        (new File(cacheMap.getDirectory())).mkdirs();
                        // The new path is stored in the map first, so TO_PATH below reads it back
                        // from the map.
                        String filePath = cacheMap.createFilePath(fromUri);
                        cacheMap.setFilePath(fromUri, filePath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.cydevia.lagudadali.extra.FROM_URI", fromUri);
                        intent.putExtra("com.cydevia.lagudadali.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                        intent.putExtra("com.cydevia.lagudadali.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.cydevia.lagudadali.extra.AUTOPLAY", autoplay);
                        // Tagging the download with the current playlist's filename lets
                        // FileDownloaderReceiver tell, after a playlist switch, which map the
                        // result belongs to.
                        intent.putExtra("com.cydevia.lagudadali.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.cydevia.lagudadali.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.cydevia.lagudadali.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.cydevia.lagudadali.extra.OVERWRITE", false);
                        ArrayList<String> badTypes = new ArrayList<>();
                        badTypes.add("text/html");
                        intent.putStringArrayListExtra("com.cydevia.lagudadali.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                        startService(intent);
                        // Added to downloadingSet right away, so a repeat request for the same URI
                        // returns through isPending without starting a second download.
                        addDownloading(fromUri);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }
    /**
     * Skips empty names and a second load of the same file already in flight. It clears
     * pendingFilename when that field names this file, so the saver receiver does not load it
     * again.
     */
    final void loadCache(String filename) {
        if ((filename == null) || (filename.length() <= 0)) return;
        if (filename.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.cydevia.lagudadali.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingFilename)) pendingFilename = "";
    }

    public final boolean downloadItem(String linkUrl) {
        return download(linkUrl, false, false, null);
    }

    /**
     * Requires a connection and a cached entry. It returns true once both hold, even though the
     * file deletion runs asynchronously. If the file is already gone, the entry is reset to
     * unflagged and READY at once; otherwise the callback does the same on success, or reports an
     * error.
     */
    public final boolean deleteItem (String fromUri) {
        boolean result = false;
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (ConnectionChecker.isAvailable() && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                if ((filePath != null) && (filePath.length() > 0)) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    cacheMap.setFlag(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(
                                            R.string.unable_to_delete_file, filePath));
                                }
                            }
                        };
                        FileDeleteTask task = new FileDeleteTask(callback);
                        task.execute(new String[]{filePath});
                    } else {
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is loaded.
     */
    public final CacheItem getItem (String key) {
        if (cacheMap != null) return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * The read accessors below fall back to false or "" when cacheMap is null.
     */
    public final boolean isDownloaded (String key) {
        if (cacheMap != null) return cacheMap.isDownloaded(key);
        return false;
    }

    /** Check a key in the playlist, and return true if we have a downloaded file */
    public final boolean isCached (String key) {
        if (cacheMap != null) return cacheMap.isCached(key);
        return false;
    }

    /** Get the full path to the local cached downloaded file */
    public final String getFilePath (String key) {
        if (cacheMap != null) return cacheMap.getFilePath(key);
        return "";
    }

    public final String getFileName (String key) {
        if (cacheMap != null) return cacheMap.getFileName(key);
        return "";
    }

    final boolean isPending(String key) {
        // True only for non-null keys in downloadingSet; a null set counts as empty.
        return ((downloadingSet != null) && (key != null) && (downloadingSet.contains(key)));
    }

}
