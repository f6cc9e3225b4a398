package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, saves and expands playlists in the background.
 */
public class Radio257335_PlaylistManager extends IntentService {

	/**
	 * Holds PlaylistStatus.name(), which readStatus turns back into an enum.
	 */
	private static final String KEY_STATUS = "STATUS";

	// Name of the shared preferences that hold the status.
	private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257335.PlaylistManager";

	// Intent actions handled by this service.
	private static final String ACTION_LOAD = "com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL= "com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.action.CANCEL";

	// Intent broadcasts sent by this service.
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.broadcast.ERROR";

	// Various extras.
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The loader being used.
	private volatile Playlist.PlaylistLoader loader;

	// The expander being used.
	private volatile Playlist.PlaylistExpander expander;

	// Set to true if cancel command is issued.
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives each service instance; LOAD and EXPAND set it, and SAVE and
	 * EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio257335_PlaylistManager() {
		super("Radio257335_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * without a maximum cache age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio257335_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist accept the cache however old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads the specified playlist.
	 *
	 * @return the loaded playlist, or null if load fails, is stale or is cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

	// Kept in the field so onStartCommand and onDestroy can cancel a running load.
	loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				long timeBeforeLoad = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed()))
				{
				// Measured from the time before loading. For example, a cache written two hours
				// earlier gives 7,200,000 ms, which a one-day limit of 86,400,000 ms accepts.
				long cacheAge = timeBeforeLoad - loader.timestamp;

				// A negative age (cache time after the load began) is treated as stale unless no
				// limit is set.
				if ((maxAgeMillis <= 0) || ((cacheAge >= 0) && (cacheAge <= maxAgeMillis)))
				{
			result = loader.getPlaylist(this);
					// FRESH is stored before AudioService is notified, so the status is already
					// final when it reacts.
					setStatus(PlaylistStatus.FRESH);
					
					// Hand the loaded playlist to AudioService.
			AudioService.onPlaylistLoaded(result);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the playlist status from shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS))
		{
			// valueOf throws on any string that is not a constant name; only setStatus writes this
			// key.
			result = PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
			);
		}
		return result;
	}

	/**
	 * Gets the prefix for this service.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev661033.app964542.Radio257335.PlaylistManager.";
	}

	/**
	 * Sets the currently loaded playlist.
	 */
		static void setCurrentPlaylist(Playlist playlist)
	{
		Radio257335_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Rejects a missing or empty name before SAVING is set, so the error broadcast carries
		// ERROR_SAVING.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader; onDestroy leaves this one running while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Send broadcast that playlist is saved.
			Intent intent =	new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the playlist's status, and saves to shared preferences.
	 *
	 * @param newStatus
	 *            The status to set it to.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, newStatus.name());
				// commit() writes synchronously, so a readStatus call made right after sees the
				// new value. Blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		// Send broadcast that an error occurred.
		Intent intent =	new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the currently loaded playlist. Returns null if no
	 * playlist has been set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Tests whether the playlist is being expanded.
	 *
	 * @return true if currently expanding, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tests whether the playlist is being loaded or is being expanded.
	 *
	 * @return true if currently loading or expanding, otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Tests whether the playlist is being saved or is being expanded.
	 *
	 * @return true if currently saving or expanding, otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If the service is destroyed while loading,
		// cancel the loader.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// If the service is destroyed while expanding,
		// cancel the expander.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles loading, saving and expanding the playlist in the background.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation, so isLoadingOrExpanding reports true as soon as the
				// intent is handled.
				setStatus(PlaylistStatus.LOADING);

				// Get playlist filename from the intent.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Get maximum age of cache.
				final long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxCacheAge);

				// Loading may have been cancelled, or the playlist could not be
				// loaded.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null)
					{
						// Load was successful, send broadcast.
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced only on a successful load; failures keep the previous
							// playlist.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(result);
						}
					}
					else
					{
						// Playlist could not be loaded, send broadcast.
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(result);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Get file name from intent extra
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared static playlist; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				// Get the source ID, etc. from the intent extras.
				String playlistId;
				setStatus(PlaylistStatus.EXPANDING);
				boolean success = false;
				Playlist expanded = null;
				Playlist playlist = currentPlaylist;

				if (playlist != null)
				{
					playlistId = playlist.id;
					// Each id defaults to 0, and getStringArray throws for an id that does not
					// exist, so all four must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name disables the save; a null name still tries to save and
					// ends in ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename)) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel received before this point stops the work before any resource
					// arrays are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.category = playlist.category;

								// Build the expanded playlist from the resource arrays.
								expanded = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}

							success = (expanded != null);
						}
					}

					// Cancellation takes priority over a result the expander may have produced.
					if((expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// If the expanded playlist has been generated, send
					// broadcast.
					if(success)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// tell AudioService that the playlist has been expanded
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);

							// From here on, a later SAVE writes the expanded playlist.
							currentPlaylist = expanded;
							result.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);

							broadcastManager.sendBroadcast(result);
						}

						if (saveAfterExpanding)
						{
							// savePlaylist sets its own status and broadcast, so afterwards the
							// stored status is SAVED or ERROR_SAVING rather than EXPANDED.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running in onHandleIntent.
		if(intent != null && ACTION_CANCEL.equals(intent .getAction()))
		{
			cancelled = true;
			// Abort the loader if it is currently running.
			if(loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Abort the expander if it is currently running.
			if(expander != null)
			{
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any loader or expander still running.
			stopSelf();
		}

		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
