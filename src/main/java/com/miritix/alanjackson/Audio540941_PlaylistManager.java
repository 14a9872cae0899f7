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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Results go out as local broadcasts, and the status is kept in shared preferences so readStatus
 * works from other components.
 */
public class Audio540941_PlaylistManager
extends IntentService {
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives this service instance. It is set after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistFile playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker. It is never reset, so later load and expand intents handled by this
	 * instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;

	private static final String ACTION_LOAD =
		"com.miritix.alanjackson.Audio540941.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND =
		"com.miritix.alanjackson.Audio540941.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE =
		"com.miritix.alanjackson.Audio540941.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL =
		"com.miritix.alanjackson.Audio540941.PlaylistManager.action.CANCEL";

	
	/**
	 * Returns an Intent that will load the given playlist in a background thread.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null,
								   context, Audio540941_PlaylistManager.class);
		intent.putExtra("com.miritix.alanjackson.PlaylistManager.extra.FILENAME", playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets 86400000 ms, which is one day.
		intent.putExtra("com.miritix.alanjackson.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

    public Audio540941_PlaylistManager() {
        super("Audio540941_PlaylistManager");
	}

	@Override
	public void onCreate() {
        super.onCreate();

		broadcastManager = 
			LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* If there's a load in progress that's not stopped,
		   try to stop it now. */
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
				(playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistFile.State.STOPPING;
			}
		}		

		/* If there's an expand in progress, try to stop it now. */
		if (playlistExpander != null &&
			(playlistExpander.isActive() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		// There is nothing to do without an intent.
		if (intent == null) return;
		
		/* Handle ACTION_LOAD. */
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename =
				intent.getStringExtra("com.miritix.alanjackson.PlaylistManager.extra.FILENAME");
			final long maxFileAge = 
				intent.getLongExtra(
					"com.miritix.alanjackson.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			// A missing or empty filename fails before any file access.
			if (playlistFilename == null ||
				"".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			
            // Cancellation is checked only after the load returns, so a playlist read during a
            // cancel is discarded instead of being broadcast.
            Playlist playlist = loadPlaylist(playlistFilename, maxFileAge);

			/* Can't proceed if service was canceled, or if playlist loader was
			   interrupted. */
            if (cancelled ||
				(playlistLoader != null && playlistLoader.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
                return;
            }
			
			if (playlist != null) {
				/* To signal this event, broadcast an intent. */
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Stored before broadcasting so receivers calling getCurrentPlaylist see the
				// new playlist.
				currentPlaylist = playlist;

				broadcastIntent.putExtra(
					"com.miritix.alanjackson.PlaylistManager.extra.FILENAME",
					playlistFilename);
				broadcastIntent.putExtra(
					"com.miritix.alanjackson.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
				/* To signal this event, broadcast an intent. */
				Intent broadcastIntent = new Intent();
				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.setAction("com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"com.miritix.alanjackson.PlaylistManager.extra.STATUS",
					status.name());				
				broadcastIntent.putExtra(
					"com.miritix.alanjackson.PlaylistManager.extra.FILENAME",
					playlistFilename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}			
			return;
		}

		/* Handle ACTION_EXPAND. */
		else if (ACTION_EXPAND.equals(action)) {
			/* Update playlist status. */
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;

			final int folderResId =
				intent.getIntExtra("com.miritix.alanjackson.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titleResId =
				intent.getIntExtra("com.miritix.alanjackson.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionResId =
				intent.getIntExtra("com.miritix.alanjackson.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int folderTypeResId =
				intent.getIntExtra("com.miritix.alanjackson.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename =
				intent.getStringExtra("com.miritix.alanjackson.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off. A null filename leaves it on, and savePlaylist
			// then reports ERROR_SAVING.
			final boolean save =
				"".equals(filename) ? false :
				intent.getBooleanExtra(
					"com.miritix.alanjackson.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else {
				/* Expand playlist. */
				Resources r = getResources();
				playlistExpander =
					new Playlist.PlaylistExpander(playlist.id, playlist.title);
				final String[] folders =
					r.getStringArray(folderResId);
				final String[] titles =
					r.getStringArray(titleResId);
				final String[] descriptions =
					r.getStringArray(descriptionResId);
				final String[] folderTypes =
					r.getStringArray(folderTypeResId);
				// The expander is given the current playlist's track lists before expand
				// runs with the resource arrays.
				playlistExpander.trackFiles = playlist.trackFiles;
				playlistExpander.trackDescriptions = playlist.trackDescriptions;
				playlistExpander.trackTitles = playlist.trackTitles;
				playlistExpander.trackTypes = playlist.trackTypes;
				expandedPlaylist =
					playlistExpander.expand(
						folders, titles, descriptions, folderTypes).build();
			}

			// Checked before the null result so a cancelled expand reports CANCELLED_EXPANDING,
			// not ERROR_EXPANDING.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}

			if (expandedPlaylist != null) {
				/* Update playlist status. */
				setStatus(PlaylistStatus.EXPANDED);
				
				/* Notify the audio service. */
				AudioService.onPlaylistExpanded(expandedPlaylist);

				/* To signal this event, broadcast an intent. */
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Replaced before broadcasting so receivers calling getCurrentPlaylist get the
				// expanded playlist.
				currentPlaylist = expandedPlaylist;

				broadcastIntent.putExtra(
					"com.miritix.alanjackson.PlaylistManager.extra.PLAYLIST_ID",
					expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);

				/* If indicated, save expanded playlist after expanding it. */
				if (save) {
					// Saving runs after the broadcast and moves the status to SAVING, then to
					// SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist.id);
			}
			return;
		}

		/* Handle ACTION_SAVE. */
		else if (ACTION_SAVE.equals(action)) {
			/* Update playlist status. */
			setStatus(PlaylistStatus.SAVING);

			final Playlist playlist = currentPlaylist;
			final String filename =
				intent.getStringExtra("com.miritix.alanjackson.PlaylistManager.extra.FILENAME");
			// A null current playlist or a missing or empty filename ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(playlist, filename);
		}

		/* Handle ACTION_CANCEL; cancellation is done in onStartCommand. */
		else if (ACTION_CANCEL.equals(action)) {
		}
    }

	/**
	 * Every path that does not save, including an IOException, falls through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			/* Save playlist. */
			playlistLoader =
				new Playlist.PlaylistFile(playlist);
			
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				/* To signal this event, broadcast an intent. */
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		/* Update playlist status. */
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		/* Broadcast the error. */
		broadcastError(filename, null);
	}

    private Playlist loadPlaylist(String filename, long maxFileAge) {
		playlistLoader =
			new Playlist.PlaylistFile();
		try {
			// The time is taken before loading so a slow load does not add to the file's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				// A cancelled load gets its status from the caller.
				if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		
			/* Check whether the cached file is too old. */
			long modified = playlistLoader.lastModified;
			// A modification time in the future, which gives a negative gap, also counts as
			// stale. With a max age of 86400000, a file written 25 hours ago gives a gap of
			// 90000000, which is STALE.
			long gap = now - modified;
			if (maxFileAge > 0 &&
				(gap < 0 || gap > maxFileAge)) {
				/* The cached playlist file is too old; set playlist status and
				   return null. */
				setStatus(PlaylistStatus.STALE);

				return null;
			}

			/* Read playlist data. */
			Playlist playlist =
				playlistLoader.read(this);

			/* Update playlist status and pass the list to the audio service. */
			setStatus(PlaylistStatus.FRESH);
			// The audio service is told before onHandleIntent broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		}
		catch (FileNotFoundException e) {
			// A missing file is not printed, unlike other IO errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();

			/* Update playlist status. */
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
    }

	/**
	 * Every status change is written through to shared preferences so the static readers see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs =
			getSharedPreferences("com.miritix.alanjackson.Audio540941.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit writes synchronously, so the status is stored before the next step on
				// this thread.
				editor.commit();
			}
		}		
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.miritix.alanjackson.PlaylistManager.extra.FILENAME",
			filename);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}
	
	/**
	 * The status extra is the current field value, so setStatus must run before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.miritix.alanjackson.Audio540941.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.miritix.alanjackson.PlaylistManager.extra.STATUS",
			status.name());				
		if (filename != null) {
			broadcastIntent.putExtra(
				"com.miritix.alanjackson.PlaylistManager.extra.FILENAME",
				filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
				"com.miritix.alanjackson.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Retrieves the most recently read Playlist object from memory.
	 *
	 * @return The Playlist object that was most recently read, or
	 *		   null, if there is no such Playlist object in memory.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the playlist that was most recently loaded.
	 *
	 * @param playlist The most recently loaded playlist. 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Cancel is handled here on the main thread because onHandleIntent only gets an intent after
	 * the current one finishes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* Check whether the given intent is a command to cancel
		   playlist loading or expansion. */
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			/* Flag the service as cancelled. */
			cancelled = true;
			
			/* If there's a load in progress, try to stop it now. */
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.State.STOPPING;
			}

			/* If there's an expand in progress, try to stop it now. */
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			/* Since playlist loading or expansion is stopping, the
			   service can stop. */
			stopSelf();
		}
		
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns whether playlist expansion is in progress.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether playlist is being loaded, including
	 * whether a playlist folder expand is in progress.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		// isLoading and isSaving both count EXPANDING.
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether playlist is being saved, including
	 * whether a playlist folder expand is in progress.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result =
			PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences("com.miritix.alanjackson.Audio540941.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains("STATUS")) {
			result =
				PlaylistStatus.valueOf(
					prefs.getString("STATUS",
									PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPrefsName() {
		return "com.miritix.alanjackson.Audio540941.PlaylistManager.";
	}
}
