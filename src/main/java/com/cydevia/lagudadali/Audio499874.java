/*
 * Runs a music player screen that lists a playlist in a RecyclerView, binds in onStart to
 * AudioService for playback and to AudioCacheService for downloads, and unbinds in onStop. The
 * playlist is either built in onCreate from four resource arrays or obtained from
 * Audio499874_PlaylistManager, which is driven by LOAD, EXPAND and SAVE intents and answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist and a service sync. The
 * activity and the service can hold the same Playlist object, so index, shuffle order and repeat
 * changes made here can reach playback directly. Player state flows back through
 * AudioServiceReceiver broadcasts and a self-reposting seek bar runnable, while
 * PlaylistCacheSyncTask reconciles each item's cache status off the main thread. Context menu
 * groups drive track info dialogs, sharing, downloads and setting a track as ringtone,
 * notification or alarm sound behind a two-step permission flow.
 */
package com.cydevia.lagudadali;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This activity plays audio files specified in a playlist.
 */
public class Audio499874 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    // Dialog ids
    static final int DID_TRACKINFO = 2;
    /**
     * Ids for the managed dialogs. showDialog(DID_TRACKINFO_WAIT) opens a progress dialog whose
     * onPrepareDialog step starts the metadata lookup, and showTrackInfo later removes it and
     * opens DID_TRACKINFO with the gathered text. Both are built in onCreateDialog and filled in
     * onPrepareDialog.
     */
    static final int DID_TRACKINFO_WAIT = 3;

    private static boolean defaultEnabled = true;

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether up navigation is possible for the "material" argument.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 until onCreate resolves it through AppInfo.resolve; it is passed to AppInfo.getName when
     * share text falls back to the app name.
     */
    int colorScheme = -1;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved and
     * restored with the instance state, and several places compare it with the no_track string to
     * decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Set by onToolbarSwatchReady only when a swatch background other than -1 arrives, and used as
     * the music controls background.
     */
    private int toolbarColor;

    /**
     * -1 when no sound-setting request is pending. permissionRequestCode is 1, 2 or 3 (ringtone,
     * notification or alarm), and permissionTrackIndex holds the playlist index of the chosen
     * track.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused afterwards, so later messages go through one
     * Toast object whose text is replaced with setText.
     */
    private Toast toast = null;

    /**
     * Color for the play, pause, previous and next buttons, the track title, both times and the
     * active shuffle or repeat indicator; applyToolbarColor replaces it once a swatch or the
     * toolbar theme supplies a color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Color for inactive indicators. applyToolbarColor sets it to a blend of the toolbar
     * background and accentColor when a toolbar theme exists, otherwise to accentColor itself.
     */
    private int indicatorColor = 0xdfffffff;

    // Context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * These flags, with ringtoneEnabled above, each gate one context menu entry in
     * populateContextMenu and are checked again in onContextItemSelected, so turning one off
     * removes both the entry and its handling.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the share item of the options menu: when true it is shown as an always-visible
     * action with a share icon, when false onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;

    // Player service and connections
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects. Download and delete actions call it directly when
     * present and otherwise start AudioCacheService with an intent; cancelling a download and
     * PlaylistCacheSyncTask both need it and do nothing while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack uses it to
     * choose between binding and a direct UI refresh.
     */
    private boolean serviceBound = false;
    /**
     * Receives the AudioService instance and reconciles playlists: if the service already holds a
     * non-empty list that matches this activity's, the activity adopts the service's object; if
     * the service list is null or empty, the activity's list is handed to the service. Pending
     * auto-play requests are honoured here or in refreshPlaylistView, whichever runs with both a
     * playlist and a service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only carries a reference through serviceRef, and get() can yield null,
            // which is why each later step re-checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshing first lets the controls reflect the service's state before the playlist
            // decisions below.
            updatePlayerUi();

            // A paused track from this playlist shows the blinking current time right after
            // reconnecting.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the lists do not match, neither side changes and the service keeps its
                    // own list.
                    if (playlist.matches(serviceList)) {
                        // Use the service's copy of the playlist.
                        playlist = serviceList;
                        // Resetting startPosition and the resume flag makes the next play request
                        // start the track from zero.
                        audioService.startPosition = 0;
                        audioService.setResumeFromPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeFromPosition(false);
                }

                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra; it is
                // cleared after one use so a later reconnect does not restart the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are drawn from getShuffleMode and getRepeatMode, where saved
            // preferences take priority over the playlist and service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set when bindService is called and cleared only in onStop. onStart checks it together with
     * serviceBound to avoid a second bind while one is pending, and onStop uses it to unbind a
     * connection that has not connected yet.
     */
    private boolean serviceBinding = false;

    /**
     * Once AudioCacheService connects, this makes audio_cache.dat the service's current cache,
     * merges this activity's own cache file into it through AudioCacheLoader, and starts a cache
     * status sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Open the shared audio cache.
            AudioCacheService service = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // Three cases: no map loaded yet selects the shared file with false; a map with no
                // current filename selects it with true; a map on another file saves that file
                // first and then selects with false. A map already on audio_cache.dat is left
                // alone.
                if (service.cacheMap != null) {
                    if (!cacheFilename.equals(service.currentFilename)) {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.selectCache(cacheFilename, true);
                        }
                        else {
                            service.save(service.currentFilename);
                            service.selectCache(cacheFilename, false);
                        }
                    }
                }
                else {
                    service.selectCache(cacheFilename, false);
                }
            }

            // Merge this activity's cache file into the shared cache.
            String activityCacheFilename = "Audio499874_cache.dat";
            // The merge runs only when the per-activity file exists (isNotFound returns false) and
            // is not already the service's current file; the MERGE_AND_DELETE extra is passed to
            // AudioCacheLoader with the file name.
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.isNotFound(service, activityCacheFilename)
                    && !activityCacheFilename.equals(service.currentFilename)) {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.cydevia.lagudadali.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.cydevia.lagudadali.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }
            // Runs here because PlaylistCacheSyncTask returns at once while audioCacheService is
            // null.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the flags and the observer are cleared; audioCacheService keeps its reference.
            cacheObserver = null;
        }
    };

    /**
     * Same bound and binding pattern as serviceBound and serviceBinding, for the cache service
     * connection.
     */
    private boolean cacheBound = false;
    private boolean cacheBinding = false;

    private CacheObserver cacheObserver;

    /**
     * Obtained in onCreate; the three receivers below are registered with it in onStart and
     * unregistered in onStop, so broadcasts are handled only while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Options menu
    private MenuItem refreshItem;

    // Playlist expander
    private boolean retainingInstance;
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * then applies it, and it is saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set true only on the expandable
     * path, either restored from the bundle or computed in onCreate.
     */
    private boolean needsRefresh;
    /**
     * Result of Playlist.isExpandable. When true the playlist comes from
     * Audio499874_PlaylistManager, is reloaded in onRestart and saved in onStop; when false
     * onCreate builds it from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; when true, the next service connection or playlist refresh starts
     * track 0 under the same conditions as autoPlayTrack.
     */
    private boolean autoPlayFirst;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Text sections for the track info dialog: showTrackInfo fills them, onPrepareDialog shows
     * each non-empty one, and onSaveInstanceState stores them so onCreate can read them back after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState only while the
     * dialog is showing and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; non-null means the wait dialog's lookup is in progress.
     * It is parcelled into the instance state and cleared once a result arrives or the wait dialog
     * is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task; cancelled when the wait dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that isDifferentFromLastBad compares against; a live stream whose URI equals it gets an
     * info dialog with empty metadata without a lookup. Declared volatile so a write from another
     * thread is visible here, and kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to reach
     * the dialog's text and scroll views.
     */
    private View trackInfoView;

    // Content sync.
    private PlaylistCacheSyncTask cacheTask;

    // Playlist
    private Playlist playlist;
    /**
     * The list view and its linear layout manager are set up in onCreate; the manager is also used
     * to save and restore the first fully visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Music player controls
    private boolean textBlinkOn = false;
    /**
     * Views are looked up lazily and cached; titleView and seekBar are cleared in onStop and
     * titleView also in playTrack, so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time's visibility: a true flag shows it, a false one
            // hides it, and the flag is inverted afterwards, so consecutive ticks alternate. Ticks
            // are started by startBlinking and stopped by resetBlinking, which also leaves the
            // time visible.
            if (currentTimeView != null) {
                if (textBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Copies the service position into the seek bar and time text, showing 0:00 when the
            // service reports -1, then reposts itself after 1000 ms only while the service is
            // playing, so the chain ends by itself once playback pauses or stops.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Created when the activity object is constructed on the main thread, so runnables posted from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Playlist index to play once playback is possible, taken from the AutoPlayTrack intent extra;
     * -1 means none. Consumed by the service connection or refreshPlaylistView and reset to -1
     * there.
     */
    private int autoPlayTrack = -1;

    /** Returns string describing the specified audio item. */
    private String describeTrack(AudioItem item) {
        // Builds a line of the form title (album, artist, year) with only the non-empty parts,
        // adds the URI for shareable items, and wraps the result in the listening_to string. A
        // null item, or one with neither title nor URI, still yields listening_to with an empty
        // argument.
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                text = item.title;
                // Example: title Song, no album, artist Ann, year 1999 gives Song (Ann, 1999);
                // with only a year it gives Song (1999); with none of the three no parentheses are
                // added.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Shareable items also carry their URI after one space so the shared text points
                // at the track. Items without a title skip all of this and use the URI alone.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Gets storage write permission from the user, then sets the system sound.
     **/
    private void requestSetSound(int requestCode, int trackIndex) {
        // Both values are stored before asking, because the answer arrives later in
        // onRequestPermissionsResult or a dialog callback. permissionTrackIndex holds the playlist
        // index of the track, and requestCode 1, 2 or 3 picks the kind of sound. Both go back to
        // -1 after every outcome.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;

        // Without WRITE_EXTERNAL_STORAGE the sound is set later from onRequestPermissionsResult
        // using the stored fields; with it the sound is set at once below.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True when the user has declined before, so an explanation dialog comes first and the
            // system request is made only after the user taps yes.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Android will display a dialog asking for the permission.
                            ActivityCompat.requestPermissions(Audio499874.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining or any other button abandons the request and clears the
                            // pending fields so a later result cannot act on them.
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }
            else {
                // Android will display a dialog asking for the permission.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing, and the fields are reset either way.
            switch (requestCode) {
            case 1:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /** Starts the playlist load service. */
    private void loadPlaylistIfStale(long maxMillisecs) {
        // Sends the LOAD action with the playlist file name and a maximum age in milliseconds. The
        // manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // PlaylistManagerReceiver installs the loaded list or, on NOT_LOADED, starts an expansion.
        // Callers pass one day (86,400,000 ms) or 0.
        Intent intent = new Intent("com.cydevia.lagudadali.Audio499874.PlaylistManager.action.LOAD",
                null, this, Audio499874_PlaylistManager.class);
        String filename = "Audio499874_playlist.json";
        intent.putExtra("com.cydevia.lagudadali.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cydevia.lagudadali.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecs);
        startService(intent);
    }

    /** Updates the shuffle indicator for the specified mode. */
    private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
        // Looked up on each call and skipped when the layout has no shuffle indicator. SHUFFLE
        // only recolors the current drawable with accentColor; SEQUENTIAL and any other value
        // reset the drawable and use indicatorColor.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) { return; }

        switch (mode) {
        case SEQUENTIAL:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /** Sets the shuffle mode of the activity's and the service's playlists. */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String description) {
        // The activity's list is shuffled first so its order can be reused for the service's list
        // below.
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service may hold its own list or the same object as this activity; either way its
        // mode is set here, and its shuffle order is copied from the activity's when the sizes fit
        // so both lists play in the same order.
        if (serviceList != null) {
            serviceList.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                // Reuse the activity's shuffle order when it fits the service's list.
                boolean copied = false;
                // Copy rule: the activity must have a shuffle order and the service's items must
                // be null, empty or the same count. Example: an order of 10 against 10 items is
                // copied; 10 against 12 makes the service shuffle its own list instead.
                if (playlist != null && playlist.shuffleOrder != null
                        && (serviceList.items == null || serviceList.items.size() == 0
                        || playlist.shuffleOrder.size() == serviceList.items.size())) {
                    serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored as the enum name under PLAYLIST_MODE; getSavedShuffleMode reads it back with
        // valueOf, so a stored name must match a PlaybackOrder constant or valueOf throws. commit
        // writes synchronously.
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu actions pass null and get no toast; the indicator button passes a message.
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /** Updates the repeat indicator for the specified mode. */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Skipped when the layout lacks the repeat indicator. OFF shows the plain repeat icon in
        // indicatorColor, ONE_TRACK the repeat-one icon in accentColor, and ALL_TRACKS the plain
        // icon in accentColor.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView == null) { return; }

        switch (mode) {
        case OFF:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /** Sets the repeat mode of the service and the activity's playlist. */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        // The service gets the mode through its setter and the activity's list as a field, and the
        // mode is persisted under REPEAT_MODE for getSavedRepeatMode, which takes priority on
        // later reads.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indices from the adapter carry no valid row and are ignored; the analytics
        // event is sent only after playTrack.
        if (index < 0) { return; }

        playTrack(index);

        // Analytics
        Analytics.trackEvent("Audio", "Play", "Audio499874");

    }

    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the playlist index; onContextItemSelected reads both back.
        // Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The track info entry needs an item to look up, so a null item only gets a
                // generic header.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when hasTelephony reports a phone type.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /** Asks the user to allow this app to change the system settings. */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the request before the dialog; tapping yes opens the system write-settings screen
        // for this package with request code 50, and onActivityResult continues from there. No,
        // any other button and cancel clear the pending request.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.cydevia.lagudadali"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Shows a toast with the specified message.
     * Subsequent toasts will reuse the first.
     **/
    private void showToast(String text) {
        // Empty or null messages show nothing. The Toast is made once with empty text and its text
        // is replaced on each call.
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void applyToolbarColor(int swatchColor) {
        // -1 asks for a color derived from the toolbar theme: the contrast color of the theme's
        // background becomes the accent. With no toolbar theme, accentColor keeps its previous
        // value.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int backgroundColor = ThemeUtils.getBackgroundColor(
                        this, toolbarTheme);

                swatchColor = ThemeUtils.getContrastColor(
                        backgroundColor);
                accentColor = swatchColor;
            }
        }
        else {
            accentColor = swatchColor;
        }

        // indicatorColor starts as the accent and becomes a blend of the toolbar background and
        // the accent when a toolbar theme exists.
        indicatorColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int backgroundColor = ThemeUtils.getBackgroundColor(
                    this, toolbarTheme);
            indicatorColor = ThemeUtils.blendColors(
                    backgroundColor, accentColor);
        }

        // Each control that exists in the layout is recolored; missing views are skipped.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void setRingtoneFromTrack(int which, int ringtoneType) {
        // Checks run in this order, each ending with a long toast: storage mounted, playlist
        // present, valid index with an item, not a live stream, telephony present for ringtones.
        // The work then goes to SetRingtoneService with the item, asset folder and type, whose
        // replies reach SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(
                    R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist.isValidIndex(which)) {
            selectedItem = playlist.getItem(which);
        }

        if (selectedItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // getRingtoneTypeName throws for types other than the three RingtoneManager ones, which
        // are the only ones this class passes.
        if (selectedItem.type.isLiveStream()) {
            // Don't allow setting a live stream as the sound.
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Don't allow setting ringtone for devices without telephony service.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.cydevia.lagudadali.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.cydevia.lagudadali.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.cydevia.lagudadali.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTotalTime(String text) {
        // The view is found on first use and cached for later calls.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Plays the specified track. */
    private void playTrack(int trackIndex) {
        // The current index changes before the checks below, so a row can become current even when
        // nothing plays because the adapter has no item or the service is not connected yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem == null || audioService == null) { return; }

        // The service receives this activity's playlist and a play intent with the index;
        // startPosition 0 and no resume make the track start at its beginning.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumeFromPosition(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.cydevia.lagudadali.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Get the new title text
        titleView = null;

        // Bind to the service if needed.
        if (!serviceBound) {
            // When unbound, the same play intent is used to bind; updatePlayerUi then runs from
            // onServiceConnected instead of here.
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlayerUi();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio499874_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the static navigation helper finds a reachable parent
        // for the "material" argument.
        return navigationHelper.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display string for toasts, for example TYPE_ALARM to
        // alarm_sound; any other type throws IllegalArgumentException.
        int resId = R.string.ringtone;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            // resId is set above, so do nothing.
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void setTrackTitle(String text) {
        // statusText is updated before the view check so the text reaches onSaveInstanceState even
        // when no title view exists.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // Called when a lookup finishes, possibly off the main thread, so it clears the task and
        // pending track and posts the dialog work to the handler.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler == null) { return; }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DID_TRACKINFO_WAIT);

                // Gather track info
                String shoutcast = "";
                // Metadata is used only when it is non-null and not the same object as
                // StreamMetadata.empty(). The title then gains the now-playing text after two line
                // separators, and the stream section lists status, current and maximum listeners,
                // peak, max listeners and bitrate, one per line.
                if (info != null && info != StreamMetadata.empty()) {
                    String eol = System.getProperty("line.separator");
                    String itemTitle = item.title;
                    if (info.getNowPlaying().length() > 0) {
                        itemTitle += eol + eol + info.getNowPlaying();
                    }
                    trackInfoTitle = itemTitle;

                    // A nonzero streamStatus reads as online, zero as offline.
                    String status = getString(info.streamStatus != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline);
                    String current =
                        getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.currentListenersMax);
                    String peak = getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
                    String max = getString(R.string.metadata_max_listeners,
                            info.maxListeners);
                    String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                    shoutcast = status + eol + current + eol + peak + eol + max + eol
                            + bitrate;
                }
                else {
                    trackInfoTitle = item.title;
                }
                // Artist, album and year are blanked so onPrepareDialog hides those sections; the
                // description comes from the item.
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;

                // Show the track info.
                showingTrackInfo = true;
                showDialog(DID_TRACKINFO);
                isDifferentFromLastBad(item.uri);
            }
        });
    }

    /** Starts syncing the playlist items' cache status, cancelling an earlier sync. */
    private void syncCache() {
        // At most one sync runs: the previous task is cancelled, and its loop checks isCancelled,
        // before a new one is started for this activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /** Returns true if the address differs from the last one that failed. */
    private boolean isDifferentFromLastBad(String address) {
        // A null address counts as not different.
        return address != null && !address.equals(lastBadHtml);
    }

    /** Shows yes/no dialog with specified message and listener methods. */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves yes and no, so callers tell them apart by the which argument;
        // cancel goes to the separate cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void startPlaylistExpand() {
        // Builds an empty playlist shell with the name, saved modes and class name as id, stores
        // it as the manager's current playlist, then sends EXPAND with the four resource array ids
        // and the save-after-expanding flag. The local playlist shadows the field, which stays
        // unchanged until the PLAYLIST_EXPANDED broadcast arrives.
        Context context = getApplicationContext();
        Intent intent = new Intent("com.cydevia.lagudadali.Audio499874.PlaylistManager.action.EXPAND",
                null, context, Audio499874_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio499874/playlist_937163_804629_499874";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        Audio499874_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.cydevia.lagudadali.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio499874_track_files);
        intent.putExtra("com.cydevia.lagudadali.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio499874_track_titles);
        intent.putExtra("com.cydevia.lagudadali.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio499874_track_descriptions);
        intent.putExtra("com.cydevia.lagudadali.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio499874_track_types);
        intent.putExtra("com.cydevia.lagudadali.PlaylistManager.extra.FILENAME", "Audio499874_playlist.json");
        intent.putExtra("com.cydevia.lagudadali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh item shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
        // hides it.
        showRefreshItem();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) { return; }

        // The adapter is created once with this activity as context and both listeners; later
        // playlists are swapped into the same adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied after the data change, then cache statuses are
        // resynced for the new items.
        restoreListScroll();
        syncCache();

        // Pending auto-play starts only when the service is stopped, or paused on a different
        // playlist; a playing service, or one paused on this list, is left alone. autoPlayTrack is
        // cleared even when nothing starts, and with neither request pending the method returns
        // early.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean equals = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !equals)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean equals = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !equals)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; separate from the
     * activity-scoped getPreferences store used for the list scroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.cydevia.lagudadali.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Precedence is saved preference, then the playlist, then the service, then OFF. Since
     * getSavedRepeatMode supplies OFF as its default, the later fallbacks apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get from saved shared preference.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // Otherwise get it from the playlist or the service.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, ending in SEQUENTIAL, and again the fallbacks apply only
     * when getPrefs returns null.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        // Get from saved shared preference.
        Playlist.PlaybackOrder playbackOrder = getSavedShuffleMode();

        // Otherwise get it from the playlist or the service.
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            }
            else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            }
            else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Get from saved shared preference.
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPref.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.PlaybackOrder getSavedShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;

        // Get from saved shared preference.
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            // As with the repeat mode, the stored name must match a PlaybackOrder constant or
            // valueOf throws.
            playbackOrder = Playlist.PlaybackOrder.valueOf(sharedPref.getString(
                "PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }

        return playbackOrder;
    }

    private void restoreListScroll() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // Defaults to row 0 when nothing was saved.
            int index = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list, is saved as 0. The player state name and current
            // index go into the same commit.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /** Returns true if the service is playing the activity's playlist. */
    private boolean isPlayingCurrentPlaylist() {
        // Uses Playlist.matches against the service's list; false when the service or the playlist
        // is missing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings check, so it reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        // Only a manager reporting PHONE_TYPE_NONE means no telephony; a missing manager is
        // treated as having it.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // Device has no telephony service.
            return false;
        }

        return true;
    }

    /** Starts blinking the current time if it isn't blinking yet. */
    private void startBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            // The running flag keeps repeated Paused broadcasts from posting a second chain; the
            // first toggle comes after the timer's interval.
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshItem() {
        // Before the menu item exists, the request is remembered in progressWhenReady for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /** Updates the seek bar, times, title and buttons from the service. */
    private void updatePlayerUi() {
        // Re-found on each call because onStop clears seekBar; without a seek bar nothing is
        // updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) { return; }

        // Controls are live only when the service plays this activity's playlist. For a prepared
        // track the max becomes the duration, the service title is used if no title view is
        // cached, no text was set or no_track is shown, the position and both times are set (0:00
        // for -1), and the per-second updater is posted while playing.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String text;
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);

                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is reinstalled on each refresh. A user drag seeks the service only for
            // this playlist, but the current time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Otherwise the controls show an idle state: disabled bar at 0, play button, 0:00 times,
        // the no_track title, no blinking and a redrawn list.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Starts the playlist save service. */
    private void savePlaylist() {
        // The manager's static current playlist is set to this activity's object, then SAVE writes
        // it under the JSON file name.
        Intent intent = new Intent("com.cydevia.lagudadali.Audio499874.PlaylistManager.action.SAVE",
                null, this, Audio499874_PlaylistManager.class);
        intent.putExtra("com.cydevia.lagudadali.PlaylistManager.extra.FILENAME", "Audio499874_playlist.json");
        Audio499874_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Stops the blinking and shows the current time. */
    private void resetBlinking() {
        // Only acts when the time view was found, and leaves the time visible so a stopped blink
        // cannot leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Hands the new playlist to the service, keeping the service's current track. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the track it is on. If the
        // service list differs from this activity's previous list, the new list must match the
        // service list or nothing changes; the service's current item is then located in the new
        // list and made current there.
        if (audioService == null || newPlaylist == null) { return; }

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepareCompare();
            boolean same = true;
            // Field-by-field comparison of the service list with the activity's previous list; the
            // same object counts as equal without comparing.
            if (playlist != serviceList) {
                if (playlist != null) {
                    Playlist current = playlist;
                    if (!ObjectUtils.equal(serviceList.name, current.name)
                            || !ObjectUtils.equal(serviceList.id, current.id)
                            || !ObjectUtils.equal(serviceList.updateMode, current.updateMode)
                            || !ObjectUtils.equal(serviceList.assetFolder, current.assetFolder)
                            || !ObjectUtils.equal(serviceList.playbackOrder, current.playbackOrder)
                            || !ObjectUtils.equal(serviceList.lastModified, current.lastModified)
                            || !ObjectUtils.equal(serviceList.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(serviceList.position, current.position)
                            || !ObjectUtils.equal(serviceList.items, current.items)
                            || !ObjectUtils.equal(serviceList.shuffleOrder, current.shuffleOrder)) {
                        same = false;
                    }
                }
                else {
                    same = false;
                }
            }

            if (!same) {
                // The service is on some other playlist, so it keeps that one and the method
                // returns before setPlaylist.
                if (!serviceList.matches(newPlaylist)) {
                    return;
                }

                // The service list's own index is used when it still points at the service's
                // current item; otherwise the item is searched in the new list, first by equals
                // and then by a case-insensitive URI match. Example: a current URI a.mp3 against
                // new items b.mp3 and A.MP3 fails equals but matches index 1 by URI.
                int trackIndex = serviceList.getCurrentIndex();
                if (trackIndex == -1
                        || !AudioItem.isSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                    // Look for the service's current item inside the new playlist.
                    AudioItem currentItem = audioService.getCurrentItem();
                    trackIndex = -1;
                    if (currentItem != null) {
                        if (newPlaylist.items != null) {
                            int count = newPlaylist.items.size();
                            for (int which = 0; which < count; ++which) {
                                if (currentItem.equals(newPlaylist.items.get(which))) {
                                    trackIndex = which;
                                    break;
                                }
                            }
                        }
                        if (trackIndex == -1) {
                            // Try getting item by filename.
                            String oldFilename = currentItem.uri;
                            if (newPlaylist.items != null && oldFilename != null) {
                                int count = newPlaylist.items.size();
                                for (int which = 0; which < count; ++which) {
                                    if (oldFilename.equalsIgnoreCase(newPlaylist.items.get(which).uri)) {
                                        trackIndex = which;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // An index that was not found (-1) or is out of range leaves the new list's
                // current index as it was.
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The player state is copied whenever the service has a list, including when the lists
            // were the same.
            newPlaylist.playerState = audioService.getState();
        }

        // Make sure the audioService is pointing to the current playlist.
        audioService.setPlaylist(newPlaylist);
        // After this the service holds newPlaylist, and startPosition 0 starts the next play at
        // the beginning.
        audioService.startPosition = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettingsPermission opens the settings screen with. If
        // writing is now allowed, the stored request continues through requestSetSound, which may
        // still ask for storage permission; otherwise it is dropped. Other codes only reach the
        // base class.
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestSetSound(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this playlist; when both
        // buttons exist, exactly one of them is visible.
        boolean showPause = false;
        if (isPlaying) {
            if (isPlayingCurrentPlaylist()) {
                showPause = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored; ids are tested in turn and an unmatched id does nothing.
        if (v == null) { return; }
        int id = v.getId();
        // Play hands this activity's playlist to the service and starts it at the list's current
        // index, or 0 without a list. Nothing happens before the service connects.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Create the service Intent.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                // Player type 0 is sent with the play intent, as in the START intent from onStart.
                int playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.cydevia.lagudadali.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.cydevia.lagudadali.extra.PLAYER_TYPE", playerType);

                // Start the service
                startService(intent);

                // Analytics
                Analytics.trackEvent("Audio", "Play", "Audio499874");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist;
            // otherwise they only move the activity's current index and redraw the list, so the
            // selection changes without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.NavigationSource.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            String description = "";
            // Toggles between sequential and shuffle, with a toast naming the new state.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                description = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, description);
            }
            else {
                description = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, description);
            }
        }
        else if (id == R.id.indicator_repeat) {
            String description = "";
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                description = getString(R.string.repeating_current_song);
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, description);
                break;
            case ALL_TRACKS:
                description = getString(R.string.repeat_is_off);
                setRepeatMode(Playlist.RepeatMode.OFF, description);
                break;
            case ONE_TRACK:
                description = getString(R.string.repeating_all_songs);
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, description);
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int which = item.getItemId();
        // An item id of -1 carries no playlist index, so the base class handles it.
        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action and the item id is the playlist index, as set up in
        // populateContextMenu; groups 11 to 19 handle download, playback and cache actions for the
        // row.
        switch (item.getGroupId()) {
        case 6: { // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(which);
                if (audioItem != null) {
                    // pendingTrack must be set before showDialog because onPrepareDialog for the
                    // wait dialog starts the lookup for it.
                    pendingTrack = audioItem;
                    showDialog(DID_TRACKINFO_WAIT);
                }
            }
            break;
        }
        // Sound actions pass through up to two permission steps: write-settings first when needed,
        // then storage permission inside requestSetSound. The kind and index travel between steps
        // in permissionRequestCode and permissionTrackIndex.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(1, which);
                }
                else {
                    requestWriteSettingsPermission(1, which);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if(canWriteSettings()) {
                    requestSetSound(2, which);
                }
                else {
                    requestWriteSettingsPermission(2, which);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(3, which);
                }
                else {
                    requestWriteSettingsPermission(3, which);
                }
            }
            break;
        case 4:
            // Sharing sends plain text through ACTION_SEND built by describeTrack; a missing
            // playlist or item shows a toast and sends nothing.
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null) {
                        String text = describeTrack(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppInfo.getName(this, colorScheme));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // Builds a play intent for this row with player type 0, the playlist id, the manager's
        // action prefix, the title when present, and a PendingIntent that reloads the playlist
        // file. The play intent is itself wrapped in a PendingIntent and given to the cache
        // download as the auto-play action. Only remote, non-live items qualify.
        case 11: { // Download the item and play it when ready.
            if (playlist == null) { break; }
            AudioItem clickedItem = playlist.getItem(which);
            if (clickedItem == null || !clickedItem.isRemote() || clickedItem.type.isLiveStream()) { break; }

            // Separate request codes from RequestCodes.next are used for the two PendingIntents,
            // because the system matches PendingIntents by request code together with intent
            // equality.
            int requestCode = RequestCodes.next();
            String title = clickedItem.title;
            Intent playIntent = new Intent("com.cydevia.lagudadali.audio.action.PLAY", null,
                    this, AudioService.class);
            playIntent.putExtra("com.cydevia.lagudadali.extra.TRACK_INDEX", which);
            playIntent.putExtra("com.cydevia.lagudadali.extra.PLAYER_TYPE", 0);
            playIntent.putExtra("com.cydevia.lagudadali.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra("com.cydevia.lagudadali.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio499874_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.cydevia.lagudadali.extra.TITLE", title);
            }
            Intent loadIntent = Audio499874_PlaylistManager.createLoadIntent(this, "Audio499874_playlist.json");
            playIntent.putExtra("com.cydevia.lagudadali.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingPlay == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                break;
            }

            // With the cache service bound the download is requested directly; otherwise the same
            // request goes as a DOWNLOAD intent with AUTOPLAY true and the pending play intent.
            if (audioCacheService != null) {
                audioCacheService.download(clickedItem.uri, false, true, pendingPlay);
            }
            else {
                Intent cacheIntent = new Intent("com.cydevia.lagudadali.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.cydevia.lagudadali.extra.FROM_URI", clickedItem.uri);
                cacheIntent.putExtra("com.cydevia.lagudadali.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.cydevia.lagudadali.extra.AUTOPLAY_INTENT", pendingPlay);
                startService(cacheIntent);
            }

            // Analytics
            Analytics.trackEvent("Audio", "Play", "Audio499874");
            break;
        }
        case 12: { // Download the item.
            if (playlist == null) { break; }
            AudioItem clickedItem = playlist.getItem(which);
            if (clickedItem == null || !clickedItem.isRemote() || clickedItem.type.isLiveStream()) { break; }

            // Plain download of a remote, non-live item without auto-play, through the bound
            // service when available and a DOWNLOAD intent otherwise.
            if (audioCacheService == null) {
                Intent cacheIntent = new Intent("com.cydevia.lagudadali.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.cydevia.lagudadali.extra.FROM_URI", clickedItem.uri);
                cacheIntent.putExtra("com.cydevia.lagudadali.extra.AUTOPLAY", false);
                startService(cacheIntent);
            }
            else {
                audioCacheService.downloadItem(clickedItem.uri);
            }
            break;
        }
        // Cancelling needs the bound cache service for the status lookup and applies only to items
        // QUEUED or DOWNLOADING; FileDownloader gets the URI, the current time and the cache file
        // name.
        case 13: { // Cancel a queued or running download.
            if (playlist == null || audioCacheService == null) { break; }
            AudioItem clickedItem = playlist.getItem(which);
            if (clickedItem == null) { break; }

            AudioCacheService service = audioCacheService;
            String uri = clickedItem.uri;
            if (service.cacheMap != null && uri != null && uri.length() > 0) {
                CacheItem.Status status = service.cacheMap.getStatus(uri);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.cydevia.lagudadali.FileDownloader.action.CANCEL",
                            null, service.getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.cydevia.lagudadali.extra.FROM_URI", uri);
                    cancelIntent.putExtra("com.cydevia.lagudadali.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.cydevia.lagudadali.extra.AUDIO_CACHE_FILENAME",
                            service.currentFilename);
                    service.startService(cancelIntent);
                }
            }
            break;
        }
        // Both groups play the row from its start through playTrack.
        case 14:
        case 15:
            playTrack(which);

            // Analytics
            Analytics.trackEvent("Audio", "Play", "Audio499874");
            break;
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing; startPosition and the resume flag are reset first.
        case 16: { // Pause the current track.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(which)) {
                audioService.startPosition = 0;
                audioService.setResumeFromPosition(false);

                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        case 17: { // Stop the current track.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(which)) {
                audioService.startPosition = 0;
                audioService.setResumeFromPosition(false);

                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        // Resets the stored playback position to 0. For the service's current track it also seeks
        // playback to 0; other tracks only change the cache service's stored position. The list is
        // redrawn when anything changed.
        case 18: { // Play from the beginning next time.
            if (audioService == null || playlist == null) { break; }
            boolean isCurrent = playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(which);

            boolean updated = false;
            if (isCurrent) {
                audioService.startPosition = 0;
                audioService.setResumeFromPosition(false);
                audioService.seekTo(0);

                if (audioCacheService != null) {
                    audioCacheService.setPlaybackPosition(playlist.getEntry(which), 0);
                }
                updated = true;
            }
            else if (audioCacheService != null) {
                audioCacheService.setPlaybackPosition(playlist.getEntry(which), 0);
                updated = true;
            }

            if (updated) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        }
        // Deletes the cached file, through the bound service or a DELETE intent.
        case 19: { // Delete the cached file.
            if (playlist == null) { break; }
            AudioItem clickedItem = playlist.getItem(which);
            if (clickedItem == null) { break; }

            if (audioCacheService == null) {
                Intent cacheIntent = new Intent("com.cydevia.lagudadali.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.cydevia.lagudadali.extra.FROM_URI", clickedItem.uri);
                startService(cacheIntent);
            }
            else {
                audioCacheService.deleteItem(clickedItem.uri);
            }
            break;
        }
        default:
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: toolbar title, music controls from the view stub, click listeners, the
        // list, the color scheme, saved state, the auto-play index, then the playlist source,
        // volume stream, ad, rotation and colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio499874_activity_title);

        // Get the music controls
        ImageButton imageButton;
        // The stub is inflated with the music_controls layout, and the control ids looked up below
        // are found in it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1); // remove the ID to avoid having duplicate IDs
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide empty view.
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Setup the recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView its own size does not depend on the adapter's
        // contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorScheme == -1) {
            colorScheme = AppInfo.resolve(this);
        }

        // Check the bundle for properties to restore the instance state.
        boolean isExpanding = false;
        // Restores what onSaveInstanceState stored; the keys must match those written there,
        // including LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // isExpanding is true when the info dialog was showing or a lookup was pending; it
            // then makes the playlist load below use a maximum age of 0.
            isExpanding = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                isExpanding = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the user opened a saved track from a Notification,
        // get the track index.
        Intent intent = getIntent();
        // A launching intent can name a track to play with the AutoPlayTrack extra; -1 means none.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;

        // If the playlist manager is already updating, show the refresh icon.
        if (Audio499874_PlaylistManager.isLoading(this)) {
            // If the manager is already loading, no new request is made. Only a fresh start
            // recomputes the expandable flags, and the refresh progress shows only for an
            // expansion in progress.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio499874_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }

        }
        else {
            // Not loading: expandable playlists are requested from the manager, others are built
            // here from resources.
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needsRefresh = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; 0 is used when track info was
                // showing or pending.
                long maxMilliseconds = !showingTrackInfo && !isExpanding ? 1000L * 60 * 60 * 24 : 0L;
                loadPlaylistIfStale(maxMilliseconds);

            }
            else {
                // Builds the playlist synchronously from four resource arrays of files, titles,
                // descriptions and track types. All four must exist with equal lengths; otherwise
                // items stays null, yet the expansion is still marked finished with a timestamp.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio499874/playlist_937163_804629_499874";
                expander.state = Playlist.PlaylistExpander.ExpansionState.STARTED;

                // Initialize the playlist.
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio499874_track_files);
                String[] titles = res.getStringArray(R.array.Audio499874_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio499874_track_descriptions);
                String[] trackTypeStrings = res.getStringArray(R.array.Audio499874_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpansionState.STARTED;
                expansion:
                {
                    if (files != null && titles != null && descriptions != null && trackTypeStrings != null
                            && files.length == titles.length
                            && files.length == descriptions.length
                            && files.length == trackTypeStrings.length) {
                        int count = files.length;
                        expander.items = new ArrayList<AudioItem>(count);
                        for (int which = 0; which < count; ++which) {
                            if (expander.state == Playlist.PlaylistExpander.ExpansionState.CANCELLED) {
                                // Cancelled
                                break expansion;
                            }
                            String fileOrName = files[which];
                            // valueOf throws IllegalArgumentException if a track type string names
                            // no TrackType constant.
                            AudioItem.TrackType trackType =
                                    AudioItem.TrackType.valueOf(
                                            trackTypeStrings[which]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = fileOrName;
                            builder.title = titles[which];
                            builder.description = descriptions[which];
                            builder.type = trackType;
                            AudioItem item = builder.build();
                            expander.items.add(item);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpansionState.FINISHED;
                }
                // The modes come from getShuffleMode and getRepeatMode so the saved preferences
                // carry over, and the class name serves as the playlist id.
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                // Make the playlist available right away.
                playlist = expander.build();
                // The list appears at once, without waiting for a broadcast.
                refreshPlaylistView();
            }
        }

        // Make the volume control go up/down.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getRotation returns one of the Surface rotation constants.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the accent from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarColor(-1);

    }

    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog;

        switch (which) {
        case DID_TRACKINFO:
            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // Handles the track info dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both OK and cancel clear showingTrackInfo so the dialog is not filled or
                    // saved as showing afterwards.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;
        case DID_TRACKINFO_WAIT:
            // Indeterminate progress while the lookup runs. Cancelling it cancels the task,
            // forgets the pending track and removes the dialog so the next showDialog builds and
            // prepares a fresh one.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(DID_TRACKINFO_WAIT);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(which);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action when enabled and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needsRefresh is set; a progress request made before the
        // menu existed is applied now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Any lookup is cancelled and the pending track and service reference are dropped;
        // unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result true means handled here; false hands the item to the base class. The shuffle
        // items set the mode and still return false, and the repeat items return false when there
        // is no playlist.
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
            result = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                result = false;
            }
            break;
        case R.id.share:
            String text = "";
            // While a track is prepared, the service's now-playing text is shared unless it is the
            // no_track string, followed by the item's URI when shareable. Otherwise the playlist's
            // current item is described.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else
            {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Playback is stopped, so share the current or last track.
                    text = describeTrack(playlist.getCurrentItem());
                }
            }

            // Falls back to the app name when neither source produced text.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getName(this, colorScheme));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
        case R.id.refresh:
            // The scroll is saved first so refreshPlaylistView can restore it when the expanded
            // playlist arrives.
            saveListScroll();
            startPlaylistExpand();

            // Analytics
            Analytics.trackEvent("Audio", "Refresh", "Audio499874");

            break;
        default:
            result = false;
        }

        if (result) {
            return true;
        }

        // Let the base class handle it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list index.
        saveListScroll();

        // retainingInstance is true from onRetainCustomNonConfigurationInstance until the next
        // onPause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        View view;

        switch (which) {
        // Fills the info view only while showingTrackInfo is set. The title falls back to
        // track_has_no_title; artist, album, year, stream statistics and description each show
        // heading, divider line and text when non-empty and hide all three otherwise.
        case DID_TRACKINFO:
            if (showingTrackInfo && trackInfoView != null) {
                view = trackInfoView;
                TextView textView = (TextView)view.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = "";

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    }
                    else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                View heading = view.findViewById(R.id.artist_heading);
                View line = view.findViewById(R.id.artist_line);
                textView = (TextView)view.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = view.findViewById(R.id.album_heading);
                line = view.findViewById(R.id.album_line);
                textView = (TextView)view.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = view.findViewById(R.id.year_heading);
                line = view.findViewById(R.id.year_line);
                textView = (TextView)view.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = view.findViewById(R.id.shoutcast_heading);
                line = view.findViewById(R.id.shoutcast_line);
                textView = (TextView)view.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = view.findViewById(R.id.description_heading);
                line = view.findViewById(R.id.description_line);
                textView = (TextView)view.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after layout, restoring trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DID_TRACKINFO_WAIT: {
            // A wait dialog without a pending track, as after restoring once the lookup ended, is
            // removed in a posted runnable rather than inside this callback.
            if (pendingTrack == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DID_TRACKINFO_WAIT);
                        }
                    });
                }
                break;
            }

            // Live streams: a URI equal to lastBadHtml gets an info dialog with empty metadata at
            // once; otherwise StreamInfoTask reads the stream's metadata and reports through
            // Audio499874_StreamInfoListener.
            if (pendingTrack.type.isLiveStream()) {
                if (!isDifferentFromLastBad(pendingTrack.uri)) {
                    showTrackInfo(pendingTrack, StreamMetadata.empty());
                    break;
                }

                // Read the live stream's metadata.
                AudioItem item = pendingTrack;
                StreamInfoTask task = new StreamInfoTask(new Audio499874_StreamInfoListener(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
                break;
            }

            // Other tracks share a listener that opens the info dialog with whatever metadata the
            // task returns.
            final AudioItem trackItem = pendingTrack;
            TrackInfoTask.InfoListener listener = new TrackInfoTask.InfoListener() {
                @Override
                public void onCompleted(StreamMetadata metadata) {
                    showTrackInfo(trackItem, metadata);
                }
            };

            // Assets are opened as file descriptors under the playlist's asset folder when one is
            // set. Example: folder music and uri a.mp3 open music/a.mp3. An IOException clears the
            // lookup and shows the dialog with empty metadata.
            if (trackItem.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                trackInfoTask = task;
                try {
                    String assetName = trackItem.uri;
                    String assetLocalFolder = playlist.assetFolder;
                    if (assetLocalFolder != null && !"".equals(assetLocalFolder)) {
                        assetName = assetLocalFolder + "/" + assetName;
                    }

                    task.execute(getAssets().openFd(assetName));
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrack = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(trackItem, StreamMetadata.empty());
                            }
                        });
                    }
                }
                break;
            }

            // Remaining tracks are looked up by URI with UrlInfoTask.
            UrlInfoTask task = new UrlInfoTask(listener);
            trackInfoTask = task;
            task.execute(trackItem.uri);
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Handle Shuffle Mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry for the current shuffle mode, read with saved preferences
        // first.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        // Handle repeat mode.
        item = menu.findItem(R.id.repeat_mode);
        // Checks the entry for the current repeat mode, with OFF for any unlisted value.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound kinds used in requestSetSound. A granted first
        // result sets the sound for the stored track; an empty result array means the request was
        // cancelled. Other codes go to the base class.
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Set the system ringtone.
                setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Set the notification sound.
                setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Set the alarm sound.
                setRingtoneFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Reset the permission request fields.
        permissionRequestCode = -1;
        // The pending fields are cleared after every outcome, granted or not.
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart. An EXPANDED status expands again, a SAVED
        // status reloads when the file is older than one day, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();

            // Get the status of the current playlist.
            PlaylistStatus status = Audio499874_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again.
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Update the list if it's more than 1 day old.
                loadPlaylistIfStale(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        // The pending track is parcelled only while a lookup is in progress; onCreate uses its
        // presence to treat the state as expanding.
        if (pendingTrack != null) {
            saveState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is stored only while it is showing; otherwise no offset is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Stash the current track info for next time.
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the status of the playlist manager.
        saveState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        // The refresh flags and status text go into the bundle for onCreate to read back.
        saveState.putBoolean("NeedRefreshAction", needsRefresh);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds both services and registers the receivers each time the activity becomes visible;
        // onStop reverses each step.
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so a later onStart does not bind again
            // while the connection is pending.
            this.serviceBinding = true;

            // The START intent names player type 0; onServiceConnected then reconciles playlists
            // and auto-play.
            Intent intent = new Intent("com.cydevia.lagudadali.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.cydevia.lagudadali.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for status updates from the service.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null, matching
            // onStop, which unregisters it and sets the field back to null.
            IntentFilter filter = new IntentFilter("com.cydevia.lagudadali.broadcast.STATE_CHANGED");
            filter.addAction("com.cydevia.lagudadali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cydevia.lagudadali.broadcast.POSITION_CHANGED");
            filter.addAction("com.cydevia.lagudadali.broadcast.TRACK_CHANGED");
            filter.addAction("com.cydevia.lagudadali.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagudadali.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cydevia.lagudadali.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cydevia.lagudadali.Audio499874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cydevia.lagudadali.Audio499874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cydevia.lagudadali.Audio499874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cydevia.lagudadali.Audio499874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cydevia.lagudadali.Audio499874.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls from whatever service reference is held; the connection refreshes
        // them again when it connects.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persist the playlist.
        if (playlistExpandable && !Audio499874_PlaylistManager.isSaving(this)) {
            // Expandable playlists are written back unless the manager is already saving.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending bind is unbound too, so no connection outlives the started state.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear members.
        titleView = null;
        // The cached views are dropped so they are found again after the next start.
        seekBar = null;

        // Make sure the refresh icon is not displayed.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A -1 background means no swatch, so the controls keep their layout background; the text
        // color, possibly -1, becomes the accent through applyToolbarColor.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Handles the set-ringtone confirmation. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the RINGTONE_SET and ERROR broadcasts from
            // SetRingtoneService.
            String action = intent.getAction();
            if ("com.cydevia.lagudadali.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.cydevia.lagudadali.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Handles playlist manager messages. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagudadali.Audio499874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // PLAYLIST_LOADED: currentPlaylist is computed against the old list before it is
                // replaced, so the service follows the new list only if it had no list or was on
                // this one. The repeat and shuffle modes carry over, the service is synced, the
                // list redrawn and saved, and the controls refreshed.
                boolean currentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Copy values from the old playlist that are independent of the list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                // Get the loaded playlist.
                Playlist newPlaylist = Audio499874_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Update the shuffle and repeat mode indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist.
                    savePlaylist();

                    // Copy the updated playlist to the player service.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.cydevia.lagudadali.Audio499874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The manager had no usable saved playlist, so it is rebuilt from the resource
                // arrays.
                startPlaylistExpand();
            }
            else if ("com.cydevia.lagudadali.Audio499874.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // PLAYLIST_EXPANDED mirrors the loaded case but does not call savePlaylist, since
                // the EXPAND request carried the save-after-expanding flag, and it ends the
                // refresh progress.
                boolean currentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                // Get the loaded playlist.
                Playlist newPlaylist = Audio499874_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.cydevia.lagudadali.Audio499874.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // do nothing
            }
            else if ("com.cydevia.lagudadali.Audio499874.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING changes the UI, by
                // hiding the refresh progress.
                String statusString = intent.getStringExtra(
                        "com.cydevia.lagudadali.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /** Receives cache service messages. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Handles service status messages. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback of another list does not change these controls.
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) { return; }

            if ("com.cydevia.lagudadali.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.cydevia.lagudadali.extra.STATE");
                // Each state sets the controls: Stopped resets bar, time, buttons and blinking and
                // blanks the title unless no_track is shown; Preparing shows the new title with
                // the pause button at 0:00; Playing does a full refresh; Paused shows play and
                // starts blinking. The list is redrawn afterwards for row states.
                AudioService.State state = AudioService.State.valueOf(playerState);
                switch (state) {
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    resetBlinking();
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    resetBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cydevia.lagudadali.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when the seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cydevia.lagudadali.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.cydevia.lagudadali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped and a title other
                // than no_track is shown, the incoming text is replaced by an empty title.
                String text = intent.getStringExtra("com.cydevia.lagudadali.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Ignore the stream name.
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.cydevia.lagudadali.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            }
            else if ("com.cydevia.lagudadali.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.cydevia.lagudadali.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Syncs the cache status of the playlist items with the files and the player. */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by syncCache before execute; doInBackground reads the playlist and both services
         * through it.
         */
        Audio499874 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            // Sync the playlist and cache.
            boolean result = false;

            // Returns false, meaning no redraw, without a playlist or cache service.
            if (activity.playlist == null) { return result; }
            if (activity.audioCacheService == null) {
                return result;
            }

            // Storage counts as available when mounted, read-only included, since only file
            // existence is checked.
            String state = Environment.getExternalStorageState();
            boolean externalStorageAvailable = false;
            if (Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                externalStorageAvailable = true;
            }

            // Network state only matters for resuming QUEUED downloads in the player-service
            // branch.
            boolean isInternetAvailable = ConnectionChecker.isConnected();

            // Without the player service, only downloaded flags are reconciled with the files.
            // Items not reported downloaded are skipped. A cached item whose file is missing is
            // unflagged; an uncached DOWNLOADED item is flagged when its file exists and reset to
            // NONE when it does not.
            if (activity.audioService == null) {
                // Look for disk files and set the status to 'downloaded' or 'none'.
                int length = activity.playlist.size();
                for (int which = 0;
                     which < length && !isCancelled();
                     ++which) {
                    AudioItem audioItem = activity.playlist.getItem(which);
                    if (audioItem == null) { continue; }
                    String uri = audioItem.uri;
                    if (!activity.audioCacheService.isDownloaded(uri)) {
                        continue;
                    }

                    CacheItem cItem = activity.audioCacheService.getItem(uri);
                    // An existing file keeps the cached flag and changes nothing.
                    if (cItem.cached) {
                        boolean available = false;
                        if (externalStorageAvailable) {
                            available = (activity.audioCacheService != null &&
                                    cItem.filename != null &&
                                    cItem.filename.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cItem.filename)).exists());
                        }
                        if (externalStorageAvailable && available) {
                            continue;
                        }

                        activity.audioCacheService.setItemFlag(uri, false);
                        result = true;
                        continue;
                    }

                    if (cItem.status != CacheItem.Status.DOWNLOADED) {
                        continue;
                    }

                    boolean available = false;
                    if (externalStorageAvailable) {
                        available = (activity.audioCacheService != null &&
                                cItem.filename != null &&
                                cItem.filename.length() > 0 &&
                                new File(activity.audioCacheService.getFilePath(cItem.filename)).exists());
                    }
                    if (externalStorageAvailable && available) {
                        activity.audioCacheService.setItemFlag(uri, true);
                    }
                    else {
                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                    }

                    result = true;
                }
            }
            else {
                // Match disk-cache up with current playback state.
                boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // With the service, now is its current item when it plays this playlist and an
                // empty item otherwise; a row is current when the normalized URIs match ignoring
                // case.
                AudioItem now;
                if (currentPlaylist) {
                    now = activity.audioService.getCurrentItem();
                }
                else {
                    now = AudioItem.empty();
                }
                int length = activity.playlist.size();
                for (int which = 0;
                     which < length && !isCancelled();
                     ++which) {
                    AudioItem then = activity.playlist.getItem(which);
                    if (then == null) { continue; }

                    String uri = then.uri;
                    boolean isNow = false;
                    if (now != null && then.uri != null && now.uri != null) {
                        String thenPath = AudioItem.normalizeUri(then.uri);
                        String nowPath = AudioItem.normalizeUri(now.uri);
                        if (thenPath.equalsIgnoreCase(nowPath)) {
                            isNow = true;
                        }
                    }

                    // Downloaded rows get the same file checks as above, then two status fixes:
                    // QUEUED items resume downloading when online and remote and non-live; PLAYING
                    // or STREAMING rows other than the current one become STOPPED.
                    if (activity.audioCacheService.isDownloaded(uri)) {
                        CacheItem cItem = activity.audioCacheService.getItem(uri);
                        if (cItem.cached) {
                            boolean available = false;
                            if (externalStorageAvailable) {
                                available = (activity.audioCacheService != null &&
                                        cItem.filename != null &&
                                        cItem.filename.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cItem.filename)).exists());
                            }
                            if (!(externalStorageAvailable && available)) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                result = true;
                            }
                        }
                        else if (cItem.status == CacheItem.Status.DOWNLOADED) {
                            boolean available = false;
                            if (externalStorageAvailable) {
                                available = (activity.audioCacheService != null &&
                                        cItem.filename != null &&
                                        cItem.filename.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cItem.filename)).exists());
                            }
                            if (externalStorageAvailable && available) {
                                activity.audioCacheService.setItemFlag(uri, true);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                            }
                            result = true;
                        }

                        CacheItem.Status cacheStatus = cItem.status;
                        if (isInternetAvailable && cacheStatus == CacheItem.Status.QUEUED) {
                            // Resume downloading the item.
                            if (then.isRemote() && !then.type.isLiveStream()) {
                                activity.audioCacheService.downloadItem(then.uri);
                            }
                        }
                        else if (cacheStatus == CacheItem.Status.PLAYING ||
                                cacheStatus == CacheItem.Status.STREAMING) {
                            // Only the current item keeps its playing status.
                            if (!currentPlaylist || !isNow) {
                                activity.audioCacheService.setItemStatus(uri,
                                    CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }
                    }

                    // The current row takes its status from the service: STREAMING or PLAYING
                    // while playing, PAUSED while paused, and unchanged otherwise.
                    if (currentPlaylist && isNow) {
                        CacheItem.Status cacheStatus;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cacheStatus = CacheItem.Status.STREAMING;
                            }
                            else {
                                cacheStatus = CacheItem.Status.PLAYING;
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            cacheStatus = CacheItem.Status.PAUSED;
                        }
                        else {
                            continue;
                        }

                        activity.audioCacheService.setItemStatus(uri, cacheStatus);
                        result = true;
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled or unchanged sync leaves the list as it is; otherwise the adapter
            // redraws all rows.
            if (isCancelled()) { return; }
            if (!result) { return; }

            if (activity.recyclerView == null) { return; }
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }
}
