package com.mivorio.dev661033.app964542;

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
 * An {@link IntentService} subclass for loading, saving, and expanding playlists in a background thread.
 * Running actions can be cancelled by starting the service with the cancel action.
 * @see IntentService
 */
public class Radio257295_PlaylistManager extends IntentService {
	/** The action to load/read a playlist. */
	private static final String ACTION_LOAD = Radio257295_PlaylistManager.getActionPrefix() + "action.LOAD";
	/** The action to cancel/abort other actions on a playlist. */
	private static final String ACTION_CANCEL = Radio257295_PlaylistManager.getActionPrefix() + "action.CANCEL";
	/** The action to save/write a playlist. */
	private static final String ACTION_SAVE = Radio257295_PlaylistManager.getActionPrefix() + "action.SAVE";
	/** The action to expand a playlist. */
	private static final String ACTION_EXPAND = Radio257295_PlaylistManager.getActionPrefix() + "action.EXPAND";

	/** The message to broadcast if the playlist is loaded. */
	private static final String MSG_PLAYLIST_LOADED = Radio257295_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** The message to broadcast if a playlist is not loaded. */
	private static final String MSG_PLAYLIST_NOT_LOADED = Radio257295_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** The message to broadcast if a playlist is saved. */
	private static final String MSG_PLAYLIST_SAVED = Radio257295_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** The message to broadcast if a playlist is expanded. */
	private static final String MSG_PLAYLIST_EXPANDED = Radio257295_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** The message to broadcast if an error occurs while loading, saving, or expanding a playlist. */
	private static final String MSG_ERROR = Radio257295_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	/** Extra containing the file name to load and save the playlist to. */
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	/**
	 * Extra containing the maximum age (in milliseconds) of a loaded playlist. A value of zero or less disables the
	 * age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra containing the ID of the current playlist. */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	/** Extra containing the playlist manager status. */
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
	/** Extra containing the resource of a string array of file paths to expand the playlist with. */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	/** Extra containing the resource of a string array of track titles to expand the playlist with. */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra containing the resource of a string array of track descriptions to expand the playlist with. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra containing the resource of a string array of track types to expand the playlist with. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra containing the flag specifying whether to save or not after expanding a playlist. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** The preference file ID used to save playlist manager data. */
	private static final String PREF_FILE = "com.mivorio.dev661033.app964542.Radio257295.PlaylistManager";
	/** The preferencs key for the current playlist manager status name. */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Mirrors the status stored in the preferences. It is volatile because the worker thread
	 * writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread in onStartCommand and read by the worker thread in onHandleIntent, so
	 * it must be volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives a single service instance: expand and save work on whatever
	 * was last loaded or set, even after the service has been destroyed and recreated.
	 */
	private static Playlist currentPlaylist = null;

	public Radio257295_PlaylistManager() {
		super("Radio257295_PlaylistManager");
	}

	/**
	 * Create an intent to load the playlist.
	 * 
	 * @param context
	 *            the context to set the component for.
	 * @param filename
	 *            the filename to load the playlist from.
	 * 
	 * @return a new playlist manager load intent with the specified filename and no maximum age.
	 * 
	 * @see Playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio257295_PlaylistManager.ACTION_LOAD, null, context, Radio257295_PlaylistManager.class);
		intent.putExtra(Radio257295_PlaylistManager.EXTRA_FILENAME, filename);
		// Zero disables the age check. Without this extra the load handler would fall back to
		// 86,400,000 ms (24 hours).
		intent.putExtra(Radio257295_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load the playlist from the specified filename.
	 * <p>
	 * If a positive maximum age is given and the file is older than this number of milliseconds (or its time lies in
	 * the future), the status is set to {@link PlaylistStatus#STALE} and null is returned. If the file is not found, the
	 * status is set to {@link PlaylistStatus#NOT_FOUND}; on other read errors it is set to
	 * {@link PlaylistStatus#ERROR_LOADING}. On success, the status is set to {@link PlaylistStatus#FRESH} and the
	 * playlist object is returned to the caller.
	 * </p>
	 * 
	 * @param filename
	 *            the filename to load the playlist from.
	 * @param maxAgeMillis
	 *            the maximum age (in milliseconds) of the playlist file; zero or less disables the check.
	 * 
	 * @return the loaded playlist, or null if it could not be loaded.
	 * 
	 * @see Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A new loader is created for every load request, in order to prevent conflicts.
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		} // end if
		try {
			// The time is taken before reading, so the time spent reading does not count toward
			// the file's age.
			long nowMillis = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
				// check whether the file is too old to be used
				long fileAgeMillis = nowMillis - this.loader.timestamp;
				// For example, with a max age of 86,400,000 ms (24 hours), a file modified 25
				// hours ago is stale. A negative age means the file's time is ahead of the clock,
				// and that is treated as stale too.
				if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				} // end if
				playlist = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// Runs only on a fresh load. Stale, missing and failed loads return before it or
				// skip it.
				AudioService.onPlaylistLoaded(playlist);
			} // end if not cancelled and good to read
			else if (this.loader.hasFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			} // end if failed
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Get the playlist manager status stored in the preferences.
	 * 
	 * @return {@link PlaylistStatus#UNKNOWN} if there is no stored status, otherwise the stored playlist manager
	 *         status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is read from the preferences rather than the field, so the static checks
		// below work from any context without a service instance.
		SharedPreferences settings = contextWrapper.getSharedPreferences(Radio257295_PlaylistManager.PREF_FILE, MODE_PRIVATE);
		if (settings != null && settings.contains(Radio257295_PlaylistManager.PREF_STATUS)) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = Enum.valueOf(PlaylistStatus.class,
					settings.getString(Radio257295_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		} // end if
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app964542.Radio257295.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio257295_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist to the specified filename. If the playlist is null or the filename is null or
	 * empty, or writing fails, the status is set to error saving and an error is broadcast.
	 * 
	 * @param playlist
	 *            the playlist to save.
	 * @param filename
	 *            the filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		} // end if
		this.setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for writing. onDestroy checks for the SAVING status so it
		// does not cancel this write.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		} // end if
		try {
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(Radio257295_PlaylistManager.MSG_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Radio257295_PlaylistManager.EXTRA_FILENAME, filename);
			this.broadcaster.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Set the current status and store it in the preferences.
	 * 
	 * @param stat
	 *            the new status.
	 */
	private void setStatus(PlaylistStatus stat) {
		this.status = stat;
		SharedPreferences settings = this.getSharedPreferences(Radio257295_PlaylistManager.PREF_FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(Radio257295_PlaylistManager.PREF_STATUS, this.status.name());
				// commit writes synchronously, so a getStatus call made right after this sees the
				// new status.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message with the current status.
	 * 
	 * @param filename
	 *            the filename to include, or null.
	 * @param playlistID
	 *            the playlist ID to include, or null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio257295_PlaylistManager.MSG_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio257295_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(Radio257295_PlaylistManager.EXTRA_FILENAME, filename);
		} // end if
		if (playlistID != null) {
			broadcast.putExtra(Radio257295_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		} // end if
		this.broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return Radio257295_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio257295_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio257295_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio257295_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the SAVING state is writing, not loading, so it is left to finish.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			// cancel loading
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} // end if
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			// do nothing
			return;
		} // end if
		final String action = intent.getAction();
		// Status goes to LOADING before validation, so static queries report loading while the
		// intent is handled.
		if (Radio257295_PlaylistManager.ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(Radio257295_PlaylistManager.EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(Radio257295_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			} // end if
			Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
			// This check runs after the load, so a cancel overrides whatever status loadPlaylist
			// set, including STALE or FRESH. In that case nothing is published.
			if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			} // end if
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(Radio257295_PlaylistManager.MSG_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Radio257295_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(Radio257295_PlaylistManager.EXTRA_FILENAME, filename);
					broadcast.putExtra(Radio257295_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcaster.sendBroadcast(broadcast);
				} // end if playlist is not null
			} // end if playlist is not null
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(Radio257295_PlaylistManager.MSG_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Radio257295_PlaylistManager.EXTRA_STATUS, this.status.name());
				broadcast.putExtra(Radio257295_PlaylistManager.EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcast);
			}
		} // end if ACTION_LOAD
		else if (Radio257295_PlaylistManager.ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Radio257295_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			} // end if playlist was null
			String playlistID = playlist.id;
			// Each ID defaults to 0. getStringArray throws Resources.NotFoundException for an ID
			// that does not exist, so all four must be supplied.
			final int filesResID = intent.getIntExtra(Radio257295_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(Radio257295_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(Radio257295_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int tracktypesResID = intent.getIntExtra(Radio257295_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(Radio257295_PlaylistManager.EXTRA_FILENAME);
			// An empty filename disables saving. A null filename still passes here, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(Radio257295_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expanded = null;
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlist.id);
				return;
			} // end if cancelled
			else if (playlist != null) {
				Resources res = this.getResources();
				if (res != null) {
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (this.expander != null) {
						String[] paths = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descrips = res.getStringArray(descriptionsResID);
						String[] types = res.getStringArray(tracktypesResID);
						// The constructor carries the id and name, and these lines copy the rest
						// of the source metadata into the expanded playlist.
						this.expander.author = playlist.author;
						this.expander.version = playlist.version;
						this.expander.description = playlist.description;
						this.expander.category = playlist.category;
						expanded = this.expander.expand(paths, titles, descrips, types).build();
					} // end if expander is not null
				} // end if res is not null
			} // end if playlist is not null
			// A cancel can arrive on the main thread while expand runs. If it does, the result is
			// dropped even when one was built.
			if (this.expander != null && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistID);
				return;
			} // end if
			if (expanded != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(Radio257295_PlaylistManager.MSG_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Radio257295_PlaylistManager.currentPlaylist = expanded;
					broadcast.putExtra(Radio257295_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
					this.broadcaster.sendBroadcast(broadcast);
				} // end if expanded playlist is not null
				// Saving runs after the expanded broadcast, so receivers see EXPANDED before the
				// status moves to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					this.savePlaylist(expanded, filename);
				} // end if user requested save
			} // end if the playlist was expanded
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistID);
			}
		} // end if ACTION_EXPAND
		else if (Radio257295_PlaylistManager.ACTION_SAVE.equals(action)) {
			// save the current playlist
			this.setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Radio257295_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(Radio257295_PlaylistManager.EXTRA_FILENAME);
			this.savePlaylist(playlist, filename);
		} // end else if ACTION_SAVE
		else if (Radio257295_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// Don't do anything here.  onStartCommand() handles it
		} // end else if ACTION_CANCEL
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles intents one at a time on a worker thread. A queued cancel would
		// only run after the current action finished, so it is acted on here, on the main thread,
		// as soon as it arrives.
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio257295_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		} // end if
		return super.onStartCommand(intent, flags, startId);
	}
}
