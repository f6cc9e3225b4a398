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
 * The Radio257231 version of the playlist manager service.
 * This service loads, expands and saves playlists in the background and reports the results
 * as local broadcasts.
 *
 * <p>Access its functionality by starting it with an intent action of:
 * <ul>
 *     <li>{@link #ACTION_LOAD_PLAYLIST}: for loading the playlist from its file.
 *     See {@link #createLoadIntent(android.content.Context, String)} for details.
 *     <li>{@link #ACTION_EXPAND_PLAYLIST}: for expanding the current playlist with the tracks
 *     listed in string array resources.
 *     <li>{@link #ACTION_SAVE_PLAYLIST}: for saving the current playlist to its file.
 *     <li>{@link #ACTION_CANCEL_PLAYLIST_OPERATION}: for cancelling a running operation.
 * </ul>
 * <p>This service keeps its status, which can be queried via
 *  {@link #readStatus(android.content.ContextWrapper)}, so that other components can tell the
 *  state of <code>Radio257231_PlaylistManager</code> at any time. It saves its status in the shared preferences file named
 *  {@value #PREFERENCES_FILENAME}.
 * </p>
 *
 */
public class Radio257231_PlaylistManager extends IntentService {

	static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.action.LOAD";

	static final String EXTRA_MAX_AGE = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Tell running <code>Radio257231_PlaylistManager</code> to cancel its running operation.
	 * Handled in {@link #onStartCommand(Intent, int, int)}: sets the cancel flag, cancels the
	 * loader and the expander and stops the service.
	 */
	static final String ACTION_CANCEL_PLAYLIST_OPERATION = "com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.action.CANCEL";

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/** Static means across instances of <code>Radio257231_PlaylistManager</code>
	 * Currently loaded playlist.
	 */
	private static Playlist currentPlaylist;

	/*
	 * Set by a cancel request. This flag is checked in between the steps of the service operations.
	 */
	private volatile boolean cancelled;

	/*
	 * Use support v4 LocalBroadcastManager to ensure broadcasts are only received locally.
	 */
	private LocalBroadcastManager broadcastManager;

	/**  Use SharedPreferences To hold status, to make it global to all
	 * <code>Radio257231_PlaylistManager</code> instances in this process
	 */
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev661033.app964542.Radio257231.PlaylistManager";

	/** Prefix shared by the broadcast action strings of this service. */
	public static String getActionPrefix() {
		return PREFERENCES_FILENAME + ".";
	}

	/**
	 * Reads the saved status. It is {@link PlaylistStatus#UNKNOWN} if no status was saved yet.
	 *
	 * @param wrapper convenience parameter is often just a <code>Context</code> that extends {@link android.content.ContextWrapper}
	 * @return the saved status
	 */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Only setStatus writes "STATUS", always as an enum name. valueOf throws
		// IllegalArgumentException for any other stored string, so renaming a PlaylistStatus
		// constant breaks status values already saved.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String playlistStatusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// EXPANDING counts as saving because an expansion can end with a save.
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// EXPANDING also counts as loading, so callers waiting for a load also wait for an
		// expansion.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	public Radio257231_PlaylistManager() {
		super("Radio257231_PlaylistManager");
	}

	@Override
	public void onCreate(){
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// need to cancel any current operation
	@Override
	public void onDestroy() {
		// The loader object is also used for saving. While the status is SAVING it is left alone,
		// so a save in progress is not cut off. The expander is cancelled in any state.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread. IntentService runs onHandleIntent intents
			// one at a time on its worker thread, so a queued cancel would only arrive after the
			// running operation had finished.
			if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(action)) {
				// Volatile, because it is set here and read by the worker thread between steps.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, including a cancel, is still passed on to be queued for onHandleIntent.
		// There the cancel action does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Volatile, because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String filename;

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours. It only applies when the extra is missing;
				// createLoadIntent sends 0, which accepts a file of any age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

				// Cancellation is checked after the load returns, so a cancelled load never
				// replaces currentPlaylist, even if a playlist was read.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// EXTRA_STATUS tells receivers why nothing was loaded. It can be STALE, NOT_FOUND
				// or ERROR_LOADING.
				if (loadedPlaylist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcast);
				} else if (loadedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Static, so the loaded playlist outlives this service instance and other
					// components can read it through getCurrentPlaylist.
					currentPlaylist = loadedPlaylist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a local copy keeps a concurrent setCurrentPlaylist from swapping the
				// playlist partway through the expansion.
				Playlist playlist = currentPlaylist; // read the static field once
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept so that the cancel and error broadcasts can still name the
				// playlist when no expanded playlist is built.
				String playlistId = playlist.id;
				Playlist expandedPlaylist;
				// Callers must supply all four array ids. The default 0 is not a valid resource
				// id, and getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					save = true;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist == null) {
					expandedPlaylist = null;
				} else {
					Resources resources = getResources();
					if (resources == null) {
						expandedPlaylist = null;
					} else {
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (this.expander == null) {
							expandedPlaylist = null;
						} else {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = this.expander;
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.author = playlist.author;
							playlistExpander.category = playlist.category;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander can be cancelled from the main thread, by onStartCommand or
				// onDestroy, while expand() runs.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					// AudioService is told before the expanded broadcast goes out and before any
					// save, so the status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or an empty filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(action)) {
				// using onStartCommand to handle this currently
			}
		}
	}

	/**
	 * Requires a non-null playlist and a non-empty filename. The loader is stored in the field so
	 * onDestroy can see it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			// An IOException from save leads to ERROR_SAVING, and the error broadcast carries the
			// filename.
			this.loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// maxAge is the maximum age of the file in milliseconds; 0 or less accepts any age.
	// Returns null if the file is too old, the load was cancelled or it failed.
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist;
		// A new loader for each load, stored in the field, so a cancel reaches the loader that is
		// running now.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}
		playlist = null;
		try {
			// The age is measured from before the load. With maxAge = 86400000, a file modified 25 h
			// earlier is 90000000 ms old, which is more than maxAge, so it is STALE. A negative age,
			// meaning a modification time later than the clock, is also STALE.
			long currentTimeMillis = System.currentTimeMillis();
			this.loader.load(this, filename);
			// A cancelled load returns null without setting a new status; a failed one sets
			// ERROR_LOADING.
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long age = currentTimeMillis - this.loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = this.loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException unused) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

    /**
     * Keeps the in-memory status and the shared preferences in step. commit() writes
     * synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				String name = playlistStatus.name();
				edit.putString("STATUS", name);
				edit.commit();
			}
		}
	}

	/**
	 * The status name is always included; the filename and the id are only added when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		this.broadcastManager.sendBroadcast(intent);
	}

	static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.action.EXPAND";

	static final String EXTRA_FILES_ARRAY_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_ARRAY_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.action.SAVE";

	/**
	 * If true and {@link #EXTRA_FILENAME} is not empty, the expanded playlist is saved to that file.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Use this key to specify the <code>filename</code> of the playlist. */
	static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";

	/** Used in intent extras of the error and not-loaded broadcasts. */
	static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";

	/** Used in intent extras of the broadcasts. */
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";

	// broadcast actions

	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// non-protected accessors

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio257231_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, unlike the one-day default in
		// onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

}
