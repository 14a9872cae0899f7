/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from four string-array resources, or saving the current playlist to a file,
 * and reporting each outcome with a local broadcast. Each step is recorded by setStatus, both in
 * the volatile status field and in a private SharedPreferences file, which the static
 * is…/readStatus helpers read without a service instance. A loaded or expanded playlist goes into
 * the static currentPlaylist, which expand and save then read, so both need a prior load or
 * setCurrentPlaylist call. CANCEL intents act in onStartCommand on the main thread, setting the
 * flag and stopping the file or expander that the worker thread is using.
 */
package com.miritix.alanjackson;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling Intents to load, expand or save a
 * {@link Playlist} on a background thread.
 */
public class Audio540952_PlaylistManager extends IntentService {
	/**
	 * File object of the current load or save, replaced by each one; onStartCommand and onDestroy
	 * set its state to STOPPING from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Created anew by each expand, and cancelled from the main thread by onStartCommand or
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a CANCEL intent; once set, a load reports CANCELLED_LOADING
	 * whatever loadPlaylist returned, and an expand stops before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives any one service instance; broadcasts carry only the playlist id and
	 * receivers fetch the playlist itself through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last value passed to setStatus; error and not-loaded broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;

	public Audio540952_PlaylistManager() {
		super("Audio540952_PlaylistManager");
	}

	@Override	// Service
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override	// Service
	public void onDestroy() {
		// Leaves a save in progress alone; only a load or save running under another status is
		// told to stop.
		if(status != PlaylistStatus.SAVING && playlistFile != null) {
			if(playlistFile.isLoading() || playlistFile.isSaving()) playlistFile.state =
				Playlist.PlaylistFile.State.STOPPING;
		}
		if(expander != null && ( expander.isActive() || expander.isPending() ) ) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is DEFAULT_MAX_AGE_MILLISECS; createLoadIntent
				// passes 0, which turns the staleness check off.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				if( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Returns null on cancel, failure, staleness or a missing file, having already set
				// the matching status.
				final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
				
				// If cancelled, report it with an error broadcast
				if( cancelled || (playlistFile != null && playlistFile.isCancelled() ) || (
					expander != null && expander.isCancelled() ) ) {
					// Tested before the null check because a cancelled load also returns null;
					// cancellation is reported even if a playlist was read.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if(playlist == null) {
					// The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
					// tells receivers why nothing loaded.
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoaded);
				} else {
					Intent loaded = new Intent();
					loaded.setAction(BROADCAST_PLAYLIST_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is in the class as a member, unlike the other brodcast info,
					// because it is read directly by accessor methods, instead of being read from
					// broadcast intents as the other objects are.
					currentPlaylist = playlist;
					loaded.putExtra(EXTRA_FILENAME, filename);
					loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loaded);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist orig = currentPlaylist;
				if(orig == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Taken before expanding so that cancel and error broadcasts can still name the
				// playlist.
				String expandedId = orig.id;
				// All four extras must name string-array resources; getStringArray throws
				// Resources.NotFoundException for an unknown id such as the default 0.
				int rawId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so saveAfter follows the extra and
				// savePlaylist then rejects the null name with ERROR_SAVING.
				boolean saveAfter =
					!"".equals(filename) ? intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				
				Playlist expanded = null;
				// Checked before building the expander, so a cancel that arrived earlier skips the
				// resource reads.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, orig.id);
					return;
				} else {
					Resources res = getResources();
					expander = new Playlist.PlaylistExpander(orig.id, orig.title);
					String[] rawPlaylist = res.getStringArray(rawId);
					String[] rawTitles = res.getStringArray(titlesId);
					String[] rawDescriptions = res.getStringArray(descId);
					String[] rawTrackTypes = res.getStringArray(typesId);
					// copy over the header info so it can be propagated to the expanded playlist
					expander.description = orig.description;
					expander.author = orig.author;
					expander.version = orig.version;
					expander.maxTracks = orig.maxTracks;
					expanded = expander.expand( rawPlaylist, rawTitles, rawDescriptions,
						rawTrackTypes ).build();
				}
				// A cancel that arrived during expand wins over whatever expand produced.
				if( expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedId);
					return;
				}
				if( expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					// broadcast expanded playlist
					Intent expandedBroadcast = new Intent();
					expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is in the class as a member, unlike the other brodcast info,
					// because it is read directly by accessor methods, instead of being read from
					// broadcast intents as the other objects are.
					currentPlaylist = expanded;
					expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(expandedBroadcast);
					// When saving follows, status goes EXPANDED, SAVING, then SAVED or
					// ERROR_SAVING, and the save broadcast follows the expanded one.
					if(saveAfter) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Null when nothing has been loaded or set, in which case savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override	// Service
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can stop work the worker
		// thread is still doing.
		if(intent !=null && ACTION_CANCEL.equals(intent.getAction() ) ) {
			cancelled = true;
			if(playlistFile != null) playlistFile.state =
				Playlist.PlaylistFile.State.STOPPING;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent passes over it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Use Audio540952_PlaylistManager.createLoadIntent() to create an Intent with this action
	private static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
	  getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms; the int widens to long in getLongExtra.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // i.e., 24 hours

	static final String EXTRA_FILES_RES_ID =
		"com.miritix.alanjackson.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.miritix.alanjackson.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.miritix.alanjackson.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.miritix.alanjackson.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME =
		"com.miritix.alanjackson.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		"com.miritix.alanjackson.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.miritix.alanjackson.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.miritix.alanjackson.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.miritix.alanjackson.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Key under which setStatus stores the enum name and readStatus looks it up.
	 */
	private static final String STATUS = "STATUS";

	public static String getActionPrefix() {
		return "com.miritix.alanjackson.Audio540952.PlaylistManager.";
	}

	/**
	 * Sets the status for each outcome itself; the caller only adds CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistFile = new Playlist.PlaylistFile();
		try {
			// Read before the load, so a file whose lastModified falls after this moment gives a
			// negative age and counts as stale.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A failed read reports ERROR_LOADING; a cancelled one gets its status from the caller.
			if(playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if(playlistFile.isCancelled() || playlistFile.isFailed() ) return null;
			// Example: maxAge 86,400,000 and a file last modified 25 hours ago gives age
			// 90,000,000, which is over the limit, so STALE and null.
			long playlistAge = now - playlistFile.lastModified;
			// if a maxAge was passed, a playlist older than that is reported as stale
			if( maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge) ) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The playlist is only parsed once the staleness check has passed.
			Playlist freshPlaylist = playlistFile.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(freshPlaylist);
			return freshPlaylist;
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so callers need only a
	 * Context and see the last status written by any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus pstatus = readStatus(context);
		return (pstatus == PlaylistStatus.LOADING || pstatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus pstatus = readStatus(context);
		return (pstatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus pstatus = readStatus(context);
		return (pstatus == PlaylistStatus.SAVING || pstatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper sharedPrefsHost) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// sharedPrefs in this service's own private prefs file
		SharedPreferences prefs = sharedPrefsHost.getSharedPreferences(
			"com.miritix.alanjackson.Audio540952.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS) ) 
			status = PlaylistStatus.valueOf( prefs.getString(STATUS, status.name() ) );
		return status;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Status goes to both the field and prefs; readers on other threads see only the prefs
		// copy.
		persistStatus(STATUS, newStatus);
	}

	// sharedPrefs in this service's own private prefs file
	private void persistStatus(String key, PlaylistStatus value) {
		// The file name must match the one in readStatus, or readers would always see UNKNOWN.
		SharedPreferences prefs = getSharedPreferences(
			"com.miritix.alanjackson.Audio540952.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) return;
		editor.putString(key, value.name() );
		// commit writes synchronously, so the status is stored before the broadcast that follows
		// it is sent.
		editor.commit();
	}

	/**
	 * Sends the status at the time of the call; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name() );
		if(filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID,
			playlistId);
		broadcaster.sendBroadcast(error);
	}
	
	/**
	 * Use this function to start this Service with an Intent that tells it to load a playlist from
	 * a stored format; the result of the load is reported with a local broadcast.
	 * 
	 * @param context The calling Context or Service
	 * @param filename The filename from which the Playlist will be loaded
	 * @return The Intent that starts the load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The max age of 0 means a load through this intent accepts a playlist file of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio540952_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void savePlaylist(Playlist toSave, String filename) {
		if( toSave == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again here because the expand path calls this with status EXPANDED, and onDestroy
		// will not stop a file while SAVING.
		setStatus(PlaylistStatus.SAVING);
		// Replaces any load-time file, so a later cancel targets this save.
		playlistFile = new Playlist.PlaylistFile(toSave);
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Unlike the error broadcast, carries only the filename and no status.
	 */
	private void broadcastSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(saved);
	}
}
