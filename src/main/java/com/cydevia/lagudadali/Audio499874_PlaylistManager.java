/*
 * Runs playlist load, expand and save jobs as queued intents on one background worker thread, and
 * reports each outcome to in-process receivers through local broadcasts. Each step records its
 * progress with setStatus, which updates a volatile field and persists the status name in private
 * shared preferences, so other components can poll it through readStatus and the is* helpers. A
 * playlist that loads or expands becomes the process-wide current playlist, which later expand and
 * save jobs read, so expanding needs an earlier successful load. Cancel requests are caught in
 * onStartCommand on the main thread, before they are queued, and they flag the running file or
 * expander so the worker reports a cancelled status.
 */
package com.cydevia.lagudadali;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cydevia.lagudadali.Playlist.PlaylistExpander;
import com.cydevia.lagudadali.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio499874_PlaylistManager
	extends IntentService
{
	public Audio499874_PlaylistManager()
	{
		super("Audio499874_PlaylistManager");
	}

	// Generic PlaylistManager broadcast parameters:
	//
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile. The
	 * error and not-loaded broadcasts copy its name into EXTRA_STATUS, so it must be set before
	 * they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts go through the local manager, so only receivers registered in this process
		// get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A file being written is left alone, so shutdown does not flag it closed during a save;
		// only an open or reading file is marked CLOSED.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.state == PlaylistFile.FileState.OPEN) || (playlistFile.state == PlaylistFile.FileState.READING)))
			playlistFile.state = PlaylistFile.FileState.CLOSED;
		// Cancelling an unfinished expansion makes the expand branch's later isCancelled check
		// report CANCELLED_EXPANDING instead of EXPANDED.
		if (playlistExpander != null && ((playlistExpander.state == PlaylistExpander.ExpansionState.PENDING) || (playlistExpander.state == PlaylistExpander.ExpansionState.RUNNING)))
			playlistExpander.cancel();
		super.onDestroy();
	}


	// PlaylistManager status storage and querying methods:
	//
	private static final String PREFERENCES = "com.cydevia.lagudadali.Audio499874.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Every job step goes through here, so the in-memory value and the stored copy read by
	 * readStatus stay in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}

	static public String getActionPrefix()
	{
		return "com.cydevia.lagudadali.Audio499874.PlaylistManager.";
	}

	/**
	 * Works from any context, even when the service is not running, by mapping the last stored
	 * name back with valueOf; UNKNOWN is returned when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, since an expansion can
		// end with a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	// Currently active playlist
	// This value is local to THIS process.
	private static			Playlist		currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	// PlaylistManager Intent actions and extra values
	// broadcast:
	//
	static private String ACTION_PREFIX = getActionPrefix();

	/**
	 * Static fields initialize in textual order, so ACTION_PREFIX must stay declared above these
	 * derived names or they would begin with the text null.
	 */
	static private String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	static public final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static public final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static public final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static public final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	static private String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	static private String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	static private String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	static private String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras use a shorter prefix than the actions (without the "Audio499874" part)
	static private String EXTRA_PREFIX = "com.cydevia.lagudadali.PlaylistManager.extra.";
	static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static public final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static public final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


	// Load playlist related parameters and Intent creation methods:
	//
	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit component intent, so only this service handles the action.
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio499874_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded this
		// way is accepted however old its file is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}


	// PlaylistManager constants:
	//
	private static final int MAX_AGE_DEFAULT_1_DAY = 1 * 24 * 60 * 60 * 1000;

	
	/**
	 * Set from the main thread by a cancel request and polled by the worker between steps.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches the job now
		// running instead of waiting behind it; the cancel intent is still passed on and queued,
		// and onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = PlaylistFile.FileState.CLOSED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		playlistFile = new PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// Time is taken before the read, so the computed age does not include the time
				// spent loading.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A file that is not loaded, or is INVALID, leaves the status at LOADING and the
				// method returns null, which the caller reports as not loaded.
				if (playlistFile.isLoaded() && (playlistFile.state != PlaylistFile.FileState.INVALID))
				{
					long age = now - playlistFile.timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
					// the limit and the playlist is STALE. A timestamp in the future gives a
					// negative age and is also STALE, and maxAge 0 skips both tests.
					boolean tooOld = ((maxAge > 0) && ((age < 0) || (age > maxAge)));
					if (tooOld)
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}

		return playlist;
	}



	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day;
				// intents from createLoadIntent always carry 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_1_DAY);

				// An absent or empty name fails before any file access.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation shows up as the flag, as the CLOSED file state set by
				// onStartCommand or onDestroy, or as a cancelled expander still held from an
				// earlier job. It takes priority over a successful load.
				if (cancelled || ((playlistFile != null) && (playlistFile.state == PlaylistFile.FileState.CLOSED)) || ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				if (newPlaylist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The new playlist replaces the process-wide one before the broadcast is sent,
					// so receivers can read it through getCurrentPlaylist.
					currentPlaylist = newPlaylist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				else
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the file was not loaded or was invalid.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}

			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId;

				// Each id names a string array resource; 0 is used when an extra is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Expansion works on the playlist loaded earlier in this process. With none, it
				// fails with ERROR_EXPANDING and a broadcast that carries no ids.
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;

				if (playlist != null)
				{
					playlistId = playlist.id;

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save afterwards needs both the flag and a filename other than the empty
				// string.
				boolean write = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, (playlist != null) ? playlist.id : null);
					return;
				}
				else if (playlist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null)
						{
							// The four arrays go to the expander along with the playlist's folder,
							// owner and track count, and build produces the expanded playlist.
							String[] filePathNames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.assetFolder = playlist.assetFolder;
							playlistExpander.ownerName = playlist.ownerName;
							playlistExpander.ownerId = playlist.ownerId;
							playlistExpander.trackCount = playlist.trackCount;
							newPlaylist = playlistExpander.expand(filePathNames, titles, descriptions, trackTypes).build();
						}
					}
				}

					// Checked after expand returns, since a cancel from onStartCommand or
					// onDestroy can arrive while it runs.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					}
	
					if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before the optional save,
						// which moves the status on to SAVING and then SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(newPlaylist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
						if (write)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
		
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A failed guard or a thrown IOException falls through to the error report below; only a
		// completed save returns early.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared file field, so cancel handling and onDestroy act on this file
			// from now on.
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so each caller sets its error status before calling.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
}
