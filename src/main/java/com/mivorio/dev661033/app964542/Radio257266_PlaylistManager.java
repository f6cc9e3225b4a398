/*
 * Loads, expands and saves a playlist on the IntentService worker thread, storing each step's
 * status in SharedPreferences and reporting results through local broadcasts. onHandleIntent picks
 * the path by action. LOAD goes through loadPlaylist. EXPAND builds a new playlist from resource
 * string arrays with a PlaylistExpander and can then call savePlaylist. SAVE writes the static
 * currentPlaylist, which loading and expanding replace and which expanding and saving read. CANCEL
 * is acted on in onStartCommand on the main thread: it sets the volatile flags that onHandleIntent
 * checks after its work returns.
 */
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

public class Radio257266_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist and is
	 * kept after the service stops.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader, expander and flag are volatile because the worker thread writes them and
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, read by broadcastError and the NOT_LOADED broadcast;
	 * setStatus also persists it for the static getters.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public Radio257266_PlaylistManager() {
		super("Radio257266_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age; an intent without this
	 * extra would default to one day.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c,
				Radio257266_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load succeeded and the file's age is within maxAgeMillis;
	 * otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING, or leaves the
	 * status alone if cancelled. For example, with maxAge 86400000 and a file saved 90000000 ms
	 * ago, the age is too high, so the status is STALE and the result null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist decoded = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is read before the load, so the age is measured from when the request
				// started.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed open returns null. A failed open sets ERROR_LOADING, and a
				// cancelled one is left to the caller's own cancel check.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return decoded;
				}
				// The variable now holds the file's age; a negative age (timestamp in the future)
				// fails the check unless maxAgeMillis is 0 or less.
				currentTimeMillis = currentTimeMillis
						- playlistLoader.timestamp;
				if (maxAgeMillis <= 0
						|| (currentTimeMillis >= 0 && currentTimeMillis <= maxAgeMillis)) {
					decoded = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(decoded);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return decoded;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored name is not an enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PM,
				MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			String statusName = preferences.getString(STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty playlist or filename, or an IOException, leads to ERROR_SAVING and an error
	 * broadcast carrying the filename; success leads to SAVED and a SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				error = false;
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PM,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extra carries the current status, so callers call setStatus before this, as each caller
	 * here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		// notify failure
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context).equals(PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status.equals(PlaylistStatus.LOADING)
				|| status.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status.equals(PlaylistStatus.SAVING)
				|| status.equals(PlaylistStatus.EXPANDING);
	}

	/**
	 * Set in onCreate, which the service lifecycle runs before any intent is handled, so the
	 * broadcast calls can rely on it.
	 */
	private LocalBroadcastManager broadcaster;
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader in the middle of a save is not cancelled on destroy; a pending or running
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is one day (DAY_MILLISECS).
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load and wins over any result. The
					// expander check can see an expander from an earlier EXPAND, because the field
					// is not cleared.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// we loaded the playlist
							// notify success
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(newIntent);
						}
					} else {
						// notify failure
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(newIntent);
					}
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the non-empty test, so when the extra is true
					// savePlaylist still runs and ends in ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING,
											false);
					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
									playlist.folder);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Copies the source playlist's metadata onto the expander so the
								// built playlist keeps it.
								playlistExpander.category = playlist.category;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								expanded = playlistExpander
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins even if expand returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						// expansion completed
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							// notify success
							Intent newIntent = new Intent();
							newIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							newIntent.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
							broadcaster.sendBroadcast(newIntent);
						}
						// The save runs after the EXPANDED broadcast, so the final status becomes
						// SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFilename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class resets the flag, so later LOAD and EXPAND jobs in the same
				// service instance report as cancelled.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	// Intent Actions
	private static final String ACTIONS_PREFIX = "com.mivorio.dev661033.app964542.Radio257266.PlaylistManager.";
	private static final String ACTION_LOAD = ACTIONS_PREFIX
			+ "action.LOAD";
	private static final String ACTION_EXPAND = ACTIONS_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTIONS_PREFIX
			+ "action.SAVE";
	private static final String ACTION_CANCEL = ACTIONS_PREFIX
			+ "action.CANCEL";
	// Receivers
	private static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTIONS_PREFIX
			+ "broadcast.ERROR";
	// Extras
	private static final String EXTRAS_PREFIX = "com.mivorio.dev661033.app964542.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRAS_PREFIX
			+ "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX
			+ "extra.PLAYLIST_ID";
	// Default maximum age of a saved playlist
	private static final long DAY_MILLISECS = 86400000L;
	// SharedPreferences
	private static final String PM = "com.mivorio.dev661033.app964542.Radio257266.PlaylistManager";
	private static final String STATUS = "STATUS";
}
