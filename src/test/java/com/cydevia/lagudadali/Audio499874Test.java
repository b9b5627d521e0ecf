/*
 * Drives the Audio499874 screen end to end under Robolectric, with a ServiceHost from StartApp
 * running the app's services alongside the activity. Tests that need remote tracks first call
 * serve, which starts a local HTTP server and saves a playlist pointing at it, and then call open,
 * which launches the screen and waits for its rows. Helpers click views, pick context menu items
 * by title, read the track info dialog and advance the main looper; each click is followed by
 * settle so service replies reach the screen before assertions. tearDown releases any stalled
 * download, destroys the activity and services, then stops the server.
 */
package com.cydevia.lagudadali;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Audio499874Test {
    ServiceHost host;
    ActivityController<Audio499874> controller;
    Audio499874 a;
    HttpServer server;
    String base;
    /**
     * Counts requests to the page that is not a status page, so a test can tell whether the app
     * asked for it again.
     */
    final AtomicInteger badPages = new AtomicInteger();
    /**
     * Holds the song response after its first 4000 bytes while stall is set; tearDown counts it
     * down so no server thread stays blocked.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the test thread writes it and the server's pool threads read it.
     */
    volatile boolean stall;

    @Before
    public void setUp() {
        host = StartApp.host();
    }

    @After
    public void tearDown() {
        release.countDown();
        // The controller is null when a test never opened the screen.
        if (controller != null) controller.pause().stop().destroy();
        host.destroyAll();
        if (server != null) server.stop(0);
    }

    /** Serves a song, a live stream's status page and a page that is none, and gives the app a playlist of them. */
    void serve() throws IOException {
        // Port 0 picks a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // The served song is the same wav as the first asset track, read from the source tree
        // relative to the working directory.
        byte[] song = Files.readAllBytes(Paths.get("src/main/assets/Audio499874/playlist_937163_804629_499874/track1.wav"));
        server.createContext("/song.wav", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/wav");
            x.sendResponseHeaders(200, song.length);
            try (OutputStream out = x.getResponseBody()) {
                // The full length was announced in the headers, so while stall holds back the rest
                // the client keeps waiting and the download stays in progress.
                out.write(song, 0, 4000);
                out.flush();
                if (stall) release.await();
                out.write(song, 4000, song.length - 4000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // The track info test expects this line to show as 5 of 100 listeners, 10 peak, 100 max
        // and 128 kbps, with Dadali Song as the song title.
        server.createContext("/live/7.html", x -> reply(x, "text/html",
                "<html><body>5,1,10,100,4,128,Dadali Song</body></html>".getBytes()));
        server.createContext("/bad/7.html", x -> {
            badPages.incrementAndGet();
            reply(x, "text/html", "<html><body>Not a status page</body></html>".getBytes());
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Four entries in order: the asset, the remote song, and the live and bad addresses, which
        // are directories while the server answers only 7.html beneath them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio499874.class.getName(),
                "Audio499874/playlist_937163_804629_499874");
        expander.expand(new String[]{"track1.wav", base + "/song.wav", base + "/live/", base + "/bad/"},
                new String[]{"Tone 1", "Song", "Radio", "Bad Radio"}, new String[]{"Asset", "Remote", "Live", "Bad"},
                new String[]{"ASSET", "REMOTE_FILE", "LIVE_STREAM", "LIVE_STREAM"});
        // Saved under the playlist file name the screen uses, so the screen opened afterwards
        // shows these four rows.
        new Playlist.PlaylistFile(expander.build()).save(RuntimeEnvironment.getApplication(), "Audio499874_playlist.json");
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    @SuppressWarnings("unchecked")
    void open() throws Exception {
        controller = (ActivityController<Audio499874>) StartApp.launch(host);
        a = controller.get();
        // The recycler fills only after the playlist loads, so waiting for a first child is what
        // makes row() usable.
        await(() -> a.recyclerView.getChildCount() > 0);
    }

    void settle() {
        host.settle(5);
    }

    void await(BooleanSupplier done) {
        host.await(done);
    }

    void idleFor(long ms) {
        // Advances the paused main looper's clock, firing timed posts such as the seek bar and
        // current-time updates the playback test checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    View row(int index) {
        // Throws NullPointerException if no holder is bound at that index, since the lookup
        // returns null then.
        return a.recyclerView.findViewHolderForAdapterPosition(index).itemView;
    }

    void click(int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /** Long-presses a row and returns its context menu, as the system shows it. */
    ListView contextMenu(int index) {
        // A long click that returns true was handled; the context menu then appears as the latest
        // dialog, an AlertDialog whose list holds the item titles.
        assertTrue(row(index).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    List<String> contextTitles(int index) {
        ListView list = contextMenu(index);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) titles.add(list.getItemAtPosition(i).toString());
        // Dismissed so the next call finds a fresh dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    void contextItem(int index, String title) {
        // A support AlertDialog still showing from an earlier item, such as track info, is closed
        // with its positive button before the context menu is opened.
        Dialog info = ShadowDialog.getLatestDialog();
        if (info instanceof android.support.v7.app.AlertDialog && info.isShowing()) {
            ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
            settle();
            // Android prepares a managed dialog on each show; Robolectric's showDialog only when it creates one.
            a.removeDialog(2);
        }
        ListView list = contextMenu(index);
        // Titles are matched exactly; a missing title fails with its name.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(title)) {
                shadowOf(list).performItemClick(i);
                settle();
                return;
            }
        }
        fail("No " + title + " in the context menu");
    }

    /** The track info dialog's text of the given view, once it shows. */
    String trackInfo(int id) {
        // The dialog may show only after a background lookup, so this waits for a showing support
        // AlertDialog before reading it.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view yields null, letting callers assert that a section was left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    Menu optionsMenu() {
        // The options menu lives on the Toolbar, so its items and checked states are read there.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    AudioService service() {
        return host.get(AudioService.class);
    }

    @Test
    public void opensWithTitleTracksAndControls() throws Exception {
        open();
        assertEquals("Lagu Dadali", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        // Without serve the screen shows its bundled playlist of five rows, where row 1 is Tone 2.
        assertEquals(5, a.recyclerView.getAdapter().getItemCount());
        assertEquals("Tone 2", ((TextView) row(1).findViewById(R.id.playlist_row_title)).getText().toString());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsDoWhatTheySay() throws Exception {
        open();
        row(1).performClick();
        settle();
        assertEquals("Tone 2", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("3:00", text(R.id.time_total));
        // 2.5 seconds of looper time moves the seek bar to at least 2000 ms and the clock to 0:02,
        // as only whole seconds are shown.
        idleFor(2500);
        assertTrue(((SeekBar) a.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertTrue(shown(R.id.play));
        // While paused, the current time is hidden after 500 ms and shown again 500 ms later.
        idleFor(500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        idleFor(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        assertEquals("Tone 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndAreRememberedAfterARestart() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // After the screen is destroyed and opened again, the menu's checked items must still
        // reflect shuffle on and repeat all.
        controller.pause().stop().destroy();
        open();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // From repeat all one more tap turns repeat off, so the cycle runs off, current song, all
        // songs.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuItemsWork() throws Exception {
        open();
        ShadowActivity activity = shadowOf((Activity) a);
        // Before any track has played, going to the current track only shows a toast.
        activity.clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        row(0).performClick();
        settle();

        // The share text names the track that row 0 just started.
        activity.clickMenuItem(R.id.share);
        Intent share = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone 1", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
        activity.clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        activity.clickMenuItem(R.id.stop);
        settle();
        assertEquals(AudioService.State.Stopped, service().getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void refreshShowsProgressReExpandsAndSavesThePlaylist() throws Exception {
        open();
        // Deleting the saved playlist first proves that the refresh writes it again.
        File file = new File(a.getFilesDir(), "Audio499874_playlist.json");
        assertTrue(file.delete());
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        a.onOptionsItemSelected(refresh);
        // While the refresh runs, its menu item holds a progress action view that is removed once
        // done; that removal is the signal awaited.
        assertNotNull(refresh.getActionView());
        await(() -> refresh.getActionView() == null);
        assertEquals(PlaylistStatus.SAVED, Audio499874_PlaylistManager.readStatus(a));
        assertTrue(file.exists());
        assertEquals(5, a.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsForAnAssetARemoteTrackAndALiveStream() throws Exception {
        serve();
        open();
        // Row 0 is the asset, 1 the served song, 2 the live status page and 3 the other page, in
        // the order serve saved them.
        contextItem(0, "Track info");
        assertEquals("Tone 1", trackInfo(R.id.title_text));
        assertEquals("Asset", trackInfo(R.id.description_text));
        contextItem(1, "Track info");
        assertEquals("Song", trackInfo(R.id.title_text));
        contextItem(2, "Track info");
        // For a live stream the title is the entry's title, a blank line, then the song title from
        // the status page.
        assertEquals("Radio\n\nDadali Song", trackInfo(R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 of 100\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                trackInfo(R.id.shoutcast_text));

        // A stream that answered with another page is not asked again.
        contextItem(3, "Track info");
        assertEquals("Bad Radio", trackInfo(R.id.title_text));
        assertNull(trackInfo(R.id.shoutcast_text));
        contextItem(3, "Track info");
        assertEquals("Bad Radio", trackInfo(R.id.title_text));
        assertEquals(1, badPages.get());
    }

    @Test
    public void setsTheSystemSoundsOncePermittedAndRefusesALiveStream() throws Exception {
        // External storage is mounted and a MediaStore provider is installed, so the sound files
        // can be written and registered.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access starts refused, so the first attempt must send the user to the
        // system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        contextItem(0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        // The settings screen is started for a result; granting access and then delivering
        // RESULT_OK resumes the flow.
        ShadowActivity.IntentForResult settings = shadowOf((Activity) a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf((Activity) a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The resumed flow next asks for storage permission with request code 1, answered here by
        // calling onRequestPermissionsResult directly.
        assertEquals(1, shadowOf((Activity) a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE) != null);

        contextItem(1, "Set as notification sound");
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION) != null);
        contextItem(2, "Set as alarm sound");
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM) != null);

        // Row 4 of the bundled playlist is a live stream, so setting it as the ringtone is refused
        // with a toast.
        contextItem(4, "Set as ringtone");
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadCancelDeleteAndPlayFromTheBeginningActOnARemoteTrack() throws Exception {
        serve();
        open();
        String song = base + "/song.wav";
        // The cache service comes from the same host, so its state is what the screen acts on.
        AudioCacheService cache = host.get(AudioCacheService.class);

        contextItem(1, "Share");
        assertEquals("Listening to Song " + song,
                shadowOf((Activity) a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        contextItem(1, "Download and play");
        // Download and play is done once the file is cached and playback has started, in either
        // order.
        await(() -> cache.isCached(song) && service().isPlaying());
        assertEquals("Song", text(R.id.track_title));
        assertTrue(new File(cache.getFilePath(song)).exists());
        // Once cached, the row's menu offers Delete download instead of Download.
        assertTrue(contextTitles(1).contains("Delete download"));
        assertFalse(contextTitles(1).contains("Download"));

        String path = cache.getFilePath(song);
        contextItem(1, "Delete download");
        await(() -> !cache.isCached(song));
        assertFalse(new File(path).exists());

        // Stalling the server keeps this download in progress long enough for the menu to offer
        // Cancel download.
        stall = true;
        contextItem(1, "Download");
        await(() -> contextTitles(1).contains("Cancel download"));
        contextItem(1, "Cancel download");
        // The server is released only after the cancel, so the download ends cancelled rather than
        // finished.
        release.countDown();
        await(() -> cache.getItem(song).status == CacheItem.Status.CANCELLED);

        // A saved position of 5000 ms must be reset to zero by this item.
        cache.setPlaybackPosition(song, 5000);
        contextItem(1, "Play from the beginning next time");
        assertEquals(0, cache.getPlaybackPosition(song));

        // The screen's cache sync, run when it connects to the cache, clears a download whose file is gone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(1, "Download");
        await(() -> cache.isCached(song));
        // The file is removed behind the cache's back and the screen recreated, so only that sync
        // can clear the entry.
        assertTrue(new File(cache.getFilePath(song)).delete());
        controller.recreate();
        a = controller.get();
        await(() -> !cache.isCached(song));
    }

    @Test
    public void recreatingKeepsTheTrackInfoDialogAndThePlayerState() throws Exception {
        open();
        // Row 0 plays while row 1's info is open, so after recreation the dialog and the player
        // must each keep their own track.
        row(0).performClick();
        settle();
        contextItem(1, "Track info");
        assertEquals("Tone 2", trackInfo(R.id.title_text));

        controller.recreate();
        a = controller.get();
        settle();
        // The recreated activity restores the managed dialog with its contents.
        assertEquals("Tone 2", trackInfo(R.id.title_text));
        assertEquals("Tone 1", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void settingsItemOpensTheSettingsScreen() throws Exception {
        open();
        shadowOf((Activity) a).clickMenuItem(R.id.action_settings);
        // The settings item starts SettingsActivity by its explicit component.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf((Activity) a).getNextStartedActivity().getComponent().getClassName());
    }
}
