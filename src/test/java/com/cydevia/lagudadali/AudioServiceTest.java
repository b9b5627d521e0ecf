/*
 * Checks AudioService's playback through its start intents, its broadcasts and the cache statuses
 * it sets, with Robolectric's ShadowMediaPlayer in place of a real player. setUp makes every data
 * source report a 1000 ms duration and records each one opened, listens for the service's five
 * broadcasts, starts and binds the cache service, and gives the playing service a five-entry
 * playlist of three assets, a remote file and a live stream. command sends an action with an
 * optional track index and runs the main looper until idle.
 */
package com.cydevia.lagudadali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Indexes 3 and 4 are the remote file and the live stream; tests pick them by position.
     */
    static final String[] FILES = {"track1.wav", "track2.wav", "track3.wav", "http://127.0.0.1/song.mp3",
            "http://127.0.0.1/live"};
    static final String EXTRA = "com.cydevia.lagudadali.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private List<Intent> broadcasts;
    private final List<DataSource> sources = new ArrayList<>();
    private AudioCacheService cache;
    private AudioService service;
    private Playlist playlist;

    @After
    public void tearDown() {
        host.destroyAll();
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // 1000 ms per source with no preparation delay, so finishTrack's one second of looper
            // time reaches the end; sources keeps each source opened, in order.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        broadcasts = host.listen("com.cydevia.lagudadali.broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
        cache = host.get(AudioCacheService.class);
        host.bind(new Intent(app, AudioCacheService.class));
        service = host.get(AudioService.class);
        String[] titles = {"Tone 1", "Tone 2", "Tone 3", "Song", "Radio"};
        playlist = PlaylistManagerTest.appExpander(app).expand(FILES, titles, titles,
                new String[] {"ASSET", "ASSET", "ASSET", "REMOTE_FILE", "LIVE_STREAM"}).build();
        service.setPlaylist(playlist);
        idle();
    }

    /**
     * Runs every main-looper task already due without moving the clock.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String action, int index) {
        Intent intent = new Intent("com.cydevia.lagudadali.audio.action." + action, null, app, AudioService.class);
        // A negative index leaves out the extra, for actions that take no track.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        app.startService(intent);
        host.deliver();
        idle();
    }

    /**
     * Collects one extra from each recorded broadcast whose action ends with the given name, in
     * the order the broadcasts were sent.
     */
    private List<String> sent(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(broadcast)) {
                // Extras are compared as strings, so numbers come out like 500.
                values.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
            }
        }
        return values;
    }

    /** Plays the current track to its end. */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playAnnouncesPreparingPlayingAndTitle() {
        // The launcher activity is registered so that the notification's tap intent can resolve to
        // it.
        ComponentName launcher = new ComponentName(app, "com.cydevia.lagudadali.Audio499874");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        command("PLAY", 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Tone 1"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // The duration is the 1000 ms that the media info provider reports.
        assertEquals(1000, service.getDuration());
        assertEquals(CacheItem.Status.PLAYING, cache.getItem("track1.wav").status);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(launcher, tap.getComponent());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void controlsDoWhatTheySay() {
        command("PLAY", 0);
        command("PAUSE", -1);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(CacheItem.Status.PAUSED, cache.getItem("track1.wav").status);
        service.seekTo(500);
        idle();
        // Seeking while paused is broadcast with the new position.
        assertEquals(Arrays.asList("500"), sent("POSITION_CHANGED", "SEEK_POSITION"));
        command("PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(500, service.getPosition());
        // Resuming the same track opened no second source.
        assertEquals(1, sources.size());

        command("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone 2", service.getNowPlayingText());
        command("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("track1.wav", service.getCurrentItem().uri);
        // The track goes on where it was left, until it is set to play from the beginning.
        assertEquals(500, service.getPosition());
        command("STOP", -1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(CacheItem.Status.STOPPED, cache.getItem("track1.wav").status);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stopping stores the position, 500, in the cache; setting it to zero makes the next play
        // start from the beginning.
        assertEquals(500, cache.getPlaybackPosition("track1.wav"));
        cache.setPlaybackPosition(playlist.getEntry(0), 0);
        command("PLAY", 0);
        assertEquals(0, service.getPosition());
    }

    @Test
    public void endOfTrackFollowsRepeatAndOrder() {
        // From the last track with repeat all, the end of the track wraps to index 0 and keeps
        // playing.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        command("PLAY", 4);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Repeat one replays index 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // With the fixed shuffle order 0, 2, 4, 1, 3, each track's end steps from 0 to 2 to 4.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 4, 1, 3));
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        finishTrack();
        assertEquals(4, playlist.getCurrentIndex());
        // Back in sequential order with repeat off, the end of the last track stops playback and
        // stays on index 4.
        playlist.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        finishTrack();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void cachedRemoteTrackPlaysItsFileOthersStream() {
        // Marking the remote file cached with a file path makes play open that file; the live
        // stream is still opened by its address.
        cache.setItemFlag(FILES[3], true);
        cache.cacheMap.setFilePath(FILES[3], "song.mp3");
        command("PLAY", 3);
        assertEquals(DataSource.toDataSource(cache.getFilePath(FILES[3])), sources.get(0));
        assertFalse(service.isStreaming());
        assertEquals(CacheItem.Status.PLAYING, cache.getItem(FILES[3]).status);

        command("PLAY", 4);
        assertEquals(DataSource.toDataSource(FILES[4]), sources.get(1));
        assertTrue(service.isStreaming());
        assertEquals(CacheItem.Status.STREAMING, cache.getItem(FILES[4]).status);
        // Starting the stream moves the previous track's status to STOPPED.
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(FILES[3]).status);
    }

    @Test
    public void failingSourceEndsInError() {
        // The shadow throws IOException when this source is set, giving one ERROR broadcast that
        // names the track and a stopped state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[4]), new IOException("gone"));
        command("PLAY", 4);
        assertEquals(Arrays.asList("Unable to play Radio"), sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForTheManager() {
        // With no playlist, a PLAY naming this playlist id has to wait until the expand request
        // builds it; the service then plays index 1 from that same instance.
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "com.cydevia.lagudadali.Audio499874");
        app.startService(play);
        app.startService(PlaylistManagerTest.expandRequest(app));
        host.await(() -> service.isPlaying());
        assertSame(Audio499874_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals("Tone 2", service.getNowPlayingText());

        // A PLAY from a notification of a download: the service has the saved playlist loaded.
        command("STOP", -1);
        service.setPlaylist(null);
        Intent load = Audio499874_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE);
        // The second PLAY carries a PendingIntent that loads the saved playlist file, so the
        // service runs it and then plays index 2.
        play.putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        app.startService(play);
        host.await(() -> service.isPlaying());
        assertEquals("track3.wav", service.getCurrentItem().uri);
    }
}
