/*
 * Plays the tracks of a Playlist with a MediaPlayer that is created anew for every track. Commands
 * arrive as start intents or through the bound service's public methods. Playlists arrive from the
 * manager through onPlaylistLoaded and onPlaylistExpanded, and they start playback only when a
 * PLAY is waiting for that playlist's id. play() picks the data source and prepares
 * asynchronously; onPrepared then seeks, starts and puts the service in the foreground. State
 * changes go through setState, which mirrors them into the playlist and broadcasts them, and
 * release() writes the position back to the cache before freeing the player.
 */
package com.cydevia.lagudadali;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's playback service. It plays the tracks of one playlist with a MediaPlayer: assets
 * from the playlist's asset folder, remote files from the download cache when they are cached
 * there, everything else streamed. Changes are announced with local broadcasts, and the cache
 * (through CacheServiceApi) keeps each item's status and playback position.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or onError; isPrepared counts only
     * Playing and Paused.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * START has no branch in onStartCommand, which then only takes its player type.
     */
    private static final String ACTION_PREFIX = "com.cydevia.lagudadali.audio.action.";
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.cydevia.lagudadali.extra.";
    /**
     * Read from PLAY, where -1 or a missing value means the playlist's current track, and written
     * into TRACK_CHANGED broadcasts.
     */
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.cydevia.lagudadali.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_player";

    /** The running service, which the playlist manager hands the playlists it loads. */
    private static AudioService instance;

    /** Where the next track starts, in milliseconds; used once. */
    public int startPosition;
    /** When set, a track starts where the cache says it was left. */
    private boolean resumeFromPosition = true;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Holds the mode while no playlist is set; setRepeatMode writes it into the playlist as well.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Set by play() when neither an asset nor a cached file supplies the track; onPrepared uses it
     * to choose STREAMING or PLAYING for the cache item.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Taken from each start intent that carries EXTRA_PLAYER_TYPE, kept otherwise, and echoed in
     * every state broadcast.
     */
    private int playerType;

    /** A PLAY for this playlist waits until the playlist manager hands it over. */
    private String pendingPlaylistId;
    /**
     * The index asked for by the parked PLAY; -1 becomes track 0 when the playlist arrives.
     */
    private int pendingTrack = -1;

    /**
     * Null until the bind made in onCreate connects, and null again after a disconnect. Every use
     * checks for null, so until then remote tracks are streamed instead of read from the cache,
     * and no status or position is stored.
     */
    private CacheServiceApi cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = (CacheServiceApi) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE starts the cache service if it is not running; the connection arrives
        // later on the main thread.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The position is read before the player is freed; while Preparing it is -1 and nothing is
        // stored.
        release(getPosition());
        unbindService(cacheConnection);
        // The field is cleared only when it still points here, so a newer instance is not dropped.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Every bind (START, or the PLAY intent that Audio499874 binds with) gets the service. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            // Intents without an action are ignored, and START_NOT_STICKY keeps the system from
            // recreating the service with a null intent.
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // MANUAL marks the step as asked for by the user; when next returns false nothing
            // changes.
            if (playlist != null && playlist.next(Playlist.NavigationSource.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY for another playlist, or one arriving while no playlist is set, is parked. A PLAY
        // without an id and no playlist set does nothing.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not our playlist: have it loaded, and play once the manager hands it over.
            pendingPlaylistId = playlistId;
            pendingTrack = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // Gives getNowPlayingText something to show while the playlist loads; no broadcast
                // is sent for it.
                nowPlayingText = title;
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // The load runs elsewhere, and its result comes back through handOver.
                try { loadIntent.send(); }
                catch (PendingIntent.CanceledException ignored) {}
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: with no current track (-1) this plays track 0, and with track 3 current it
            // targets track 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The track that is already playing or paused goes on where it is.
        if (player != null && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            // A Preparing or Playing track is left alone; only a Paused one resumes.
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
                showNotification();
            }
            return;
        }
        play(index);
    }

    /**
     * The first load and a later expansion both go through handOver, and the id check there
     * decides whether either one starts playback.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on the manager's worker thread; the playlist is taken on the main thread. */
    private static void handOver(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the runnable runs, not when it was posted, so a service
                // destroyed in between is skipped.
                AudioService service = instance;
                if (service != null && newPlaylist != null && newPlaylist.id != null
                        && newPlaylist.id.equals(service.pendingPlaylistId)) {
                    // Clearing the pending id first means a second hand-over of the same playlist,
                    // such as an expansion after the load, finds no match and does not restart
                    // playback.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(newPlaylist);
                    service.play(Math.max(service.pendingTrack, 0));
                }
            }
        });
    }

    /** Plays the playlist's track at index from its start (or its stored position). */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old track's position and status are filed under the old currentItem, so this has to
        // run before currentItem changes.
        release(getPosition());
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        String title = currentItem.title;
        // An item without a title shows its uri instead.
        nowPlayingText = (title != null && title.length() > 0) ? title : currentItem.uri;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String uri = currentItem.uri;
            if (currentItem.isAsset()) {
                String folder = playlist.assetFolder;
                // Example: folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; an empty
                // folder opens "a.mp3".
                String assetName = (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
                AssetFileDescriptor fd = getAssets().openFd(assetName);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed as soon as the player has its data source.
                fd.close();
            }
            else if (cache != null && cache.isCached(uri)) {
                player.setDataSource(cache.getFilePath(uri));
            }
            else {
                streaming = true;
                player.setDataSource(uri);
            }
        }
        catch (IOException e) {
            // An unopenable asset or source ends like a player error: Stopped state and an ERROR
            // broadcast.
            fail();
            return;
        }
        // Listeners learn the new track and its text before the Preparing state arrives.
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(State.Preparing);
        // Preparation continues in the background and ends in onPrepared or onError.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A start position set by seekTo is used for one track only, then cleared.
        int start = startPosition;
        startPosition = 0;
        // Only when no explicit start was given does the cache's stored position apply, and never
        // for live streams.
        if (start <= 0 && resumeFromPosition && cache != null && !currentItem.type.isLiveStream()) {
            start = cache.getPlaybackPosition(currentItem.uri);
        }
        // Example: a stored 45000 ms in a 180000 ms track seeks to 45000; a stored 0 or a value at
        // or past the end starts at the beginning.
        if (start > 0 && start < mp.getDuration()) {
            mp.seekTo(start);
        }
        mp.start();
        setState(State.Playing);
        setCacheStatus(streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        // The notification is what puts the service into the foreground once sound starts.
        showNotification();
    }

    /** At the end of a track the playlist's repeat mode and order pick the next one, if any. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Storing 0 means a finished track starts from its beginning next time; AUTOMATIC lets the
        // playlist apply its repeat mode and order.
        release(0);
        if (playlist != null && playlist.next(Playlist.NavigationSource.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // -1 leaves the cache's stored position as it was.
        release(-1);
        setState(State.Stopped);
        stopForeground(true);
        // The message includes nowPlayingText, the title or uri of the failed track.
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_play_track, nowPlayingText)));
    }

    private void pause() {
        // A pause during Preparing or Stopped is ignored.
        if (state == State.Playing) {
            player.pause();
            // The pause point is stored at once, not only when the player is later released.
            storePosition(getPosition());
            setState(State.Paused);
            setCacheStatus(CacheItem.Status.PAUSED);
            // false leaves the foreground but keeps the notification shown.
            stopForeground(false);
        }
    }

    private void stop() {
        release(getPosition());
        // An extra Stopped broadcast is avoided when already stopped.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        stopForeground(true);
    }

    /** Frees the player, keeping the track's position (when not negative) in the cache. */
    private void release(int position) {
        if (player != null) {
            // The position and the STOPPED status are written while currentItem still names the
            // released track.
            storePosition(position);
            setCacheStatus(CacheItem.Status.STOPPED);
            player.release();
            player = null;
        }
    }

    private void storePosition(int position) {
        // Live streams never get a position, and a negative position means none is known.
        if (cache != null && currentItem != null && !currentItem.type.isLiveStream() && position >= 0) {
            cache.setPlaybackPosition(currentItem.uri, position);
        }
    }

    private void setCacheStatus(CacheItem.Status status) {
        if (cache != null && currentItem != null) {
            cache.setItemStatus(currentItem.uri, status);
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so holders of the playlist can read it.
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent intent) {
        // Receivers' filters must include CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** While playing the service is in the foreground; a tap opens the app's launch activity. */
    private void showNotification() {
        // Creating a channel that already exists changes nothing, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request
            // code 0; the launched activity can check the fromNotification flag.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        // The same id is reused, so each new track replaces the notification's text instead of
        // adding another.
        startForeground(R.id.audio_player_notification, notification);
    }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getPreviousAction() { return ACTION_PREVIOUS; }

    public String getNextAction() { return ACTION_NEXT; }

    public State getState() { return state; }

    public boolean isPlaying() { return state == State.Playing; }

    public boolean isPaused() { return state == State.Paused; }

    public boolean isStopped() { return state == State.Stopped; }

    /** True while the player holds a prepared track, playing or paused. */
    public boolean isPrepared() { return state == State.Playing || state == State.Paused; }

    /** True when the current track comes over the network rather than from a file. */
    public boolean isStreaming() { return streaming; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public AudioItem getCurrentItem() { return currentItem; }

    public String getNowPlayingText() { return nowPlayingText; }

    public void setResumeFromPosition(boolean resume) { resumeFromPosition = resume; }

    /** Milliseconds into the track, or -1 when no track is prepared. */
    public int getPosition() { return (isPrepared() && player != null) ? player.getCurrentPosition() : -1; }

    public int getDuration() { return (isPrepared() && player != null) ? player.getDuration() : -1; }

    public void seekTo(int position) {
        if (isPrepared()) {
            // While prepared, the seek is applied and broadcast; otherwise it becomes the start of
            // the next prepared track and overrides the cache's stored position there.
            player.seekTo(position);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
        else {
            startPosition = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Prefers the playlist's mode and falls back to the service's own field.
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        // Without a playlist the order is SEQUENTIAL.
        return (playlist != null) ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }
}
