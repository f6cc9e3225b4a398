/*
 * Loads, expands and saves playlists on the IntentService worker thread in answer to action
 * intents, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static helpers can read progress
 * from any context without the service instance. The static currentPlaylist links the actions: a
 * successful load or expand replaces it, while expand and save read it, so expanding needs a
 * playlist loaded or set first. Cancellation is handled in onStartCommand on the main thread
 * before the intent is queued, by flagging the loader and expander and then stopping the service.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app964542.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app964542.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257250_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate; every broadcast in this class goes through it, so it must be set
	 * before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;

	public static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257250.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent may be using them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private static final String SHARED_PREFS_PLAYLIST_MANAGER = "com.mivorio.dev661033.app964542.Radio257250.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives the service instance, which an IntentService stops once its
	 * queue is empty; expand and save rely on it across separate starts.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Starts as UNKNOWN for each new instance; the persisted copy written by setStatus is what
	 * getStatus reads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so every later intent handled by this same
	 * instance sees it as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio257250_PlaylistManager() {
		super("Radio257250_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist; without this extra, onHandleIntent
	 * falls back to a 24-hour limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257250_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when the load was cancelled, failed, found no file or
	 * found data older than maxAgeMillis; the status set here explains which.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure the playlist stays null. On cancel the status keeps the value
				// the caller set, and on failure it becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, age exceeds the limit and the result is STALE; a timestamp in the
					// future gives a negative age and is also STALE.
					final long age = nowMillis - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// Too old: only mark it as stale
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(SP_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SP_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name is included so receivers can tell the cause of the error, such as cancelled,
	 * not found or saving failed.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get the broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, loader wraps the playlist being written, so it is left alone and only a
		// loading loader is cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Try to cancel the loader, not the saver
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// Try to cancel the expander
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default, 86,400,000 ms (one day), applies only when the extra is absent;
				// createLoadIntent always sends 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: even a playlist that did load is not
					// broadcast or stored if the cancel flag or the loader or expander reports
					// cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast the playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful load, so a failed
								// or stale load keeps the previous one for expand and save.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Broadcast that the playlist was not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING, set inside
							// loadPlaylist.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// Reached for a null or empty filename; no loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// An absent resource id arrives as 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so save can be true;
					// savePlaylist then reports ERROR_SAVING instead of writing.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any expander is built, so a cancel that arrived earlier skips
					// all resource reads.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else {
						if (sourcePlaylist != null) {
							final Resources r = getResources();
							if (r != null) {
								expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
								if (expander != null) {
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);

									// Start from the tracks of the current playlist
									expander.files = sourcePlaylist.files;
									expander.descriptions = sourcePlaylist.descriptions;
									expander.titles = sourcePlaylist.titles;
									expander.trackTypes = sourcePlaylist.trackTypes;

									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Catches a cancel that arrived while expand was running, in which case the
					// built playlist is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								// Broadcast the expanded playlist
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Saving happens after the broadcast, so status moves EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Replaces loader with one wrapping the playlist; because status is SAVING during the write,
	 * onDestroy does not cancel it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast that we've saved the playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches a job that is
	 * already running; the cancel intent is still queued through super and ends up as a no-op in
	 * onHandleIntent, and stopSelf leads to onDestroy, which cancels again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
