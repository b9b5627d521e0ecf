/*
 * Exercises AudioCacheService through the intents it accepts and the local broadcasts it sends
 * back. setUp starts a local HTTP server that answers every path with 200,000 zero bytes, sending
 * the first 20,000 and, for paths under /slow, waiting on a latch before the rest. It then creates
 * the service in a ServiceHost and registers a receiver that records each broadcast as its last
 * action word and FILENAME extra. Tests send actions, wait on that record, and check the cache
 * map, the files on disk and the download notification.
 */
package com.cydevia.lagudadali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the cache service's action and broadcast names; X prefixes the extra keys.
     */
    private static final String A = "com.cydevia.lagudadali.AudioCache.";
    private static final String X = "com.cydevia.lagudadali.extra.";
    /**
     * Zero-filled, so only its length matters: 200,000 is what the saved file and the final
     * progress must equal.
     */
    private static final byte[] SONG = new byte[200_000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<String> heard = new ArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;
    /**
     * Starts at -1 so that a progress never reported can be told apart from zero.
     */
    private int progress = -1;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get a text/html type, which the failure test expects to end in
            // ERROR.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 20_000);
                out.flush();
                // Waits at most ten seconds, so a slow download finishes on its own even if the
                // latch is never released.
                if (path.startsWith("/slow")) release.await(10, TimeUnit.SECONDS);
                out.write(SONG, 20_000, SONG.length - 20_000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        host.deliver();
        service = host.get(AudioCacheService.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter());
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Records, for example, DOWNLOADED null for a DOWNLOADED broadcast with no FILENAME,
            // or SAVED saved.dat when one is set.
            heard.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(X + "FILENAME"));
            if (action.endsWith("PROGRESS")) {
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progress = n.extras.getInt(Notification.EXTRA_PROGRESS);
            }
        }
    };

    @After
    public void tearDown() {
        host.destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releasing the latch before stopping the server lets any blocked handler finish.
        release.countDown();
        server.stop(0);
    }

    private static IntentFilter filter() {
        // Progress uses FileDownloader's own broadcast name; the other actions use the cache
        // prefix.
        IntentFilter filter = new IntentFilter("com.cydevia.lagudadali.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"SAVED", "LOADED", "ERROR", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction(A + "broadcast." + name);
        }
        return filter;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void send(String action, String extra, String value) {
        app.startService(new Intent(A + "action." + action, null, app, AudioCacheService.class).putExtra(X + extra, value));
    }

    private void download(String uri) {
        send("DOWNLOAD", "FROM_URI", uri);
        // Waits for any DOWNLOADED record, so a second call in the same test would return at once.
        host.await(() -> heard.contains("DOWNLOADED null"));
    }

    @Test
    public void downloadCachesFileOnce() {
        String uri = url("song.wav");
        download(uri);
        File file = new File(service.getFilePath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertEquals(SONG.length, file.length());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals(SONG.length, progress);
        // A second request for a cached address sends ALREADY_IN_CACHE, leaves a single DOWNLOADED
        // record and sets the status to READY.
        send("DOWNLOAD", "FROM_URI", uri);
        host.await(() -> heard.contains("ALREADY_IN_CACHE null"));
        assertEquals(1, heard.stream().filter("DOWNLOADED null"::equals).count());
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadFailsOnHtmlCancelAndNoNetwork() {
        String page = url("page.html");
        send("DOWNLOAD", "FROM_URI", page);
        host.await(() -> heard.contains("ERROR null"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        // A failed download leaves no file at the path it would have used.
        assertFalse(new File(service.cacheMap.createFilePath(page)).exists());

        String slow = url("slow.wav");
        assertTrue(service.downloadItem(slow));
        host.await(() -> service.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        // The cancel goes straight to FileDownloader while the slow response is held; the latch is
        // released only afterwards.
        app.startService(new Intent("com.cydevia.lagudadali.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", slow));
        host.deliver();
        release.countDown();
        host.await(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isCached(slow));
        assertFalse(new File(service.getFilePath(slow)).exists());

        // With no active network downloadItem returns false and starts no service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String song = url("song.wav");
        assertFalse(service.downloadItem(song));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isDownloaded(song));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFile() {
        String uri = url("song.wav");
        download(uri);
        String path = service.getFilePath(uri);
        send("DELETE", "FROM_URI", uri);
        host.await(() -> heard.contains("DELETED null"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheLoadsInFreshService() {
        // The download lands in the map selected as saved.dat, which SAVE_CACHE then writes to the
        // file.
        service.selectCache("saved.dat", false);
        String uri = url("song.wav");
        download(uri);
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        host.await(() -> heard.contains("SAVED saved.dat"));
        host.destroy(AudioCacheService.class);
        // Clearing the static entry for saved.dat forces the fresh service to load from the file
        // instead of reusing the map already held.
        AudioCacheService.putCacheMap("saved.dat", null);

        service = host.get(AudioCacheService.class);
        assertFalse(service.isCached(uri));
        service.selectCache("saved.dat", false);
        host.await(() -> heard.contains("LOADED saved.dat"));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
    }

    @Test
    public void mergeFoldsOldFileIntoCurrentMap() throws Exception {
        // A map saved to old.dat with one downloaded entry, while current.dat gets a queued entry
        // of its own.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFlag("http://old", true);
        old.setStatus("http://old", CacheItem.Status.DOWNLOADED);
        File oldFile = app.getFileStreamPath("old.dat");
        old.save(oldFile);
        service.selectCache("current.dat", false);
        service.setItemStatus("http://new", CacheItem.Status.QUEUED);

        // MERGE_AND_DELETE folds old.dat into the selected map and removes the file; the wait
        // checks both with LOADED.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "old.dat")
                .putExtra(X + "MERGE_AND_DELETE", true));
        host.await(() -> heard.contains("LOADED old.dat") && !oldFile.exists());
        assertTrue(service.isCached("http://old"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://new").status);
        // The merged map is still the one registered for current.dat.
        assertEquals(service.cacheMap, AudioCacheService.getCacheMap("current.dat"));
        assertTrue(AudioCacheService.isNotFound(app, "old.dat"));
    }

    @Test
    public void downloadForOtherCacheFileReachesIt() throws Exception {
        service.selectCache("first.dat", false);
        String uri = url("song.wav");
        // The download starts under first.dat; switching to second.dat before it ends must not
        // lose the result, which is written into first.dat's file.
        send("DOWNLOAD", "FROM_URI", uri);
        host.deliver();
        service.selectCache("second.dat", false);
        host.await(() -> heard.contains("DOWNLOADED null") && app.getFileStreamPath("first.dat").exists());
        AudioCacheMap first = AudioCacheMap.load(app.getFileStreamPath("first.dat"));
        assertTrue(first.isCached(uri));
        assertEquals(service.getCacheDirectory(), new File(first.getFilePath(uri)).getParent());
        // The current map, second.dat, does not show it as downloaded, while the file still lies
        // in the shared cache directory.
        assertFalse(service.isDownloaded(uri));
    }
}
