/*
 * Drives Audio499874_PlaylistManager as a started service under Robolectric and checks its
 * outcomes in three places: the local broadcasts it sends, the value readStatus returns, and the
 * static current playlist. Each test builds request intents from the action and extra prefixes.
 * run() clears the recorded broadcasts and starts the intent, and ServiceHost delivers it and runs
 * the main looper until the expected final broadcast arrives. setUp clears the static current
 * playlist and registers the listeners, and tearDown destroys the services and listeners. The
 * tests cover expanding the app's resource arrays, saving and loading the JSON file, cancellation
 * and the expander's array checks.
 */
package com.cydevia.lagudadali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name, while
     * extras are EXTRA + name, which has no "Audio499874." segment.
     */
    static final String PREFIX = "com.cydevia.lagudadali.Audio499874.PlaylistManager.";
    static final String EXTRA = "com.cydevia.lagudadali.PlaylistManager.extra.";
    /**
     * Name of the playlist file in the app's files directory, found through getFileStreamPath.
     */
    static final String FILE = "Audio499874_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Filled by the receiver that setUp registers; run() clears it before starting each request.
     */
    private List<Intent> broadcasts;

    @After
    public void tearDown() {
        // Destroying the services and unregistering the receivers keeps them from hearing a later
        // test's broadcasts.
        host.destroyAll();
    }

    @Before
    public void setUp() {
        // The current playlist is static, so without this a value left by an earlier test would be
        // visible to the service here.
        Audio499874_PlaylistManager.setCurrentPlaylist(null);
        // Only these five broadcast names are recorded; any other action the service sends is
        // ignored.
        broadcasts = host.listen(PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR");
    }

    static Intent request(Context context, String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, context, Audio499874_PlaylistManager.class);
        // A null filename puts no FILENAME extra, as the CANCEL requests here use.
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    /** Runs the request and returns the broadcast it ends with. */
    private Intent run(Intent intent, String lastBroadcast) {
        // Clearing first means the wait only sees broadcasts from this request, so an earlier
        // run's final broadcast cannot end it at once.
        broadcasts.clear();
        app.startService(intent);
        // Checks the last recorded action rather than the first because one request can send
        // several broadcasts; endsWith matches the name against the full prefixed action.
        host.await(() -> !broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1).getAction()
                .endsWith(lastBroadcast));
        // Returns the broadcast that ended the wait; any earlier ones stay in broadcasts for the
        // caller to check.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private PlaylistStatus status() {
        return Audio499874_PlaylistManager.readStatus(app);
    }

    static Playlist.PlaylistExpander appExpander(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The same asset folder name and id the app's own playlist uses; the tests compare these
        // fields after expanding and loading.
        expander.name = "Audio499874/playlist_937163_804629_499874";
        expander.id = "com.cydevia.lagudadali.Audio499874";
        return expander;
    }

    /** What startPlaylistExpand does: an empty list of the app's as the current one, then EXPAND. */
    static Intent expandRequest(Context context) {
        // Set before the intent is returned, so a test can still clear the current playlist before
        // starting it, as expandWithoutCurrentPlaylistFails does.
        Audio499874_PlaylistManager.setCurrentPlaylist(appExpander(context).build());
        Intent intent = request(context, "EXPAND", FILE);
        // Resource ids of four parallel arrays are passed, not the arrays themselves.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio499874_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio499874_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio499874_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio499874_track_types);
        // Makes the service write FILE after expanding, so the request ends with PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void expandBuildsTheAppPlaylistAndSavesIt() throws Exception {
        assertTrue(Playlist.isExpandable(app));
        run(expandRequest(app), "PLAYLIST_SAVED");
        // PLAYLIST_EXPANDED must be the first broadcast, with PLAYLIST_SAVED as the last.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist playlist = Audio499874_PlaylistManager.getCurrentPlaylist();
        // The test expects five tracks: index 0 an asset, index 3 a remote file that is not a live
        // stream, and index 4 a live stream.
        assertEquals(5, playlist.size());
        assertEquals("Audio499874/playlist_937163_804629_499874", playlist.assetFolder);
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Tone 1", playlist.getItem(0).title);
        assertTrue(playlist.getItem(3).isRemote() && !playlist.getItem(3).type.isLiveStream());
        assertTrue(playlist.getItem(4).type.isLiveStream());
        // Reads the written file back to check that the five items reached disk, not only the
        // in-memory playlist.
        String json = new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
        assertEquals(5, new JSONObject(json).getJSONArray("items").length());
    }

    @Test
    public void expandWithoutCurrentPlaylistFails() {
        Intent intent = expandRequest(app);
        // Clearing after expandRequest leaves the intent unchanged but gives the service no
        // playlist to expand into.
        Audio499874_PlaylistManager.setCurrentPlaylist(null);
        Intent error = run(intent, "ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void expandAfterCancelEndsCancelledOnce() {
        Intent expand = expandRequest(app);
        // CANCEL is started first, so ServiceHost delivers it before EXPAND in the same round.
        app.startService(request(app, "CANCEL", null));
        run(expand, "ERROR");
        // Five quiet rounds give a late second broadcast, such as a PLAYLIST_SAVED after the
        // cancel, time to appear and fail the count.
        host.settle(5);
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void savedFileLoadsFresh() {
        // Builds two items with the expander directly, without the service: an asset and a remote
        // file, both with empty descriptions.
        Playlist saved = appExpander(app).expand(new String[] {"a.wav", "http://127.0.0.1/b.mp3"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"ASSET", "REMOTE_FILE"}).build();
        // A non-zero index checks that the position is saved and restored rather than reset to 0.
        saved.setCurrentIndex(1);
        Audio499874_PlaylistManager.setCurrentPlaylist(saved);
        run(request(app, "SAVE", FILE), "PLAYLIST_SAVED");
        // Cleared so the asserts below can only see a playlist that LOAD built from the file.
        Audio499874_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(request(app, "LOAD", FILE), "PLAYLIST_LOADED");
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = Audio499874_PlaylistManager.getCurrentPlaylist();
        // Items and asset folder are compared on their own as well as through matches.
        assertTrue(playlist.matches(saved));
        assertEquals(saved.items, playlist.items);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(saved.assetFolder, playlist.assetFolder);
    }

    @Test
    public void oldOrMissingFileIsNotLoaded() throws Exception {
        Audio499874_PlaylistManager.setCurrentPlaylist(appExpander(app).build());
        run(request(app, "SAVE", FILE), "PLAYLIST_SAVED");
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp back two days, 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, so a
        // plain LOAD reports it as STALE.
        json.put("timestamp", System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Audio499874_PlaylistManager.setCurrentPlaylist(null);

        Intent stale = run(request(app, "LOAD", FILE), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio499874_PlaylistManager.getCurrentPlaylist());
        // The load intent the player service is given takes a file of any age.
        run(Audio499874_PlaylistManager.createLoadIntent(app, FILE), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());

        // A name with no file ends in PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty name ends
        // in ERROR with ERROR_LOADING.
        Intent missing = run(request(app, "LOAD", "none.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        Intent noName = run(request(app, "LOAD", ""), "ERROR");
        assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringLoadEndsCancelled() throws Exception {
        // A named pipe blocks the load while it opens the file, holding the service in LOADING
        // until the CANCEL arrives; asserting exit code 0 makes a host without mkfifo fail here.
        File fifo = app.getFileStreamPath("slow.json");
        fifo.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        app.startService(request(app, "LOAD", "slow.json"));
        // The load is blocked opening the file until something writes to it.
        host.await(() -> status() == PlaylistStatus.LOADING);
        app.startService(request(app, "CANCEL", null));
        // Hands CANCEL to the service while the load is still blocked.
        host.deliver();
        // Opening the pipe for writing releases the blocked reader; the content is minimal JSON
        // with a current timestamp.
        try (FileOutputStream out = new FileOutputStream(fifo)) {
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + "}").getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException brokenPipe) {
            // The closed file stopped reading before this came.
        }
        // Waits for any broadcast, then checks that the first one carries CANCELLED_LOADING and
        // that no playlist was set.
        host.await(() -> !broadcasts.isEmpty());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio499874_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expanderMapsParallelArraysOnly() {
        String[] two = {"a", "b"};
        // The descriptions array has one entry where the others have two, so the expander adds no
        // items yet still reaches FINISHED.
        Playlist.PlaylistExpander expander = appExpander(app).expand(two, two, new String[] {"a"}, two);
        assertEquals(0, expander.build().size());
        assertEquals(Playlist.PlaylistExpander.ExpansionState.FINISHED, expander.state);
        expander = appExpander(app);
        // After cancel, expand adds nothing even with matching arrays, and isCancelled stays true.
        expander.cancel();
        assertEquals(0, expander.expand(two, two, two, new String[] {"ASSET", "ASSET"}).build().size());
        assertTrue(expander.isCancelled());
    }
}
