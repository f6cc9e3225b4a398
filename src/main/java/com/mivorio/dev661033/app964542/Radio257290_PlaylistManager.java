/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each result through LocalBroadcastManager. Every state change goes through setStatus,
 * which also writes the status to private SharedPreferences, so the static
 * isLoadingOrExpanding-style checks can read it without a service instance. A successful load or
 * expand stores the playlist in the static currentPlaylist; ACTION_EXPAND and ACTION_SAVE work on
 * that field, so one of those must come first, or setCurrentPlaylist must be called. ACTION_CANCEL
 * is handled on the main thread in onStartCommand, which flags the instance and cancels the loader
 * or expander that onHandleIntent may still be running.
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

public class Radio257290_PlaylistManager extends IntentService {
	/**
	 * Requests that onHandleIntent dispatches on; only the load request has a builder in this
	 * class.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev661033.app964542.Radio257290.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app964542.Radio257290.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app964542.Radio257290.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app964542.Radio257290.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app964542.Radio257290.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app964542.Radio257290.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app964542.Radio257290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app964542.Radio257290.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app964542.Radio257290.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before widening. It applies
	 * only when a load intent has no max-age extra, and buildLoadIntent always sets one.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257290.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives a single service instance and the static accessors can
	 * reach it. It is written on the worker thread after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread. Once cancelled is set, it stays true for this instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept as fields so that onStartCommand and onDestroy can cancel whatever work is in progress.
	 */
	private volatile PlaylistLoader playlistLoader = null;
	private volatile PlaylistExpander playlistExpander = null;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Every ACTION_ and BROADCAST_ string here starts with this prefix; the EXTRA_ names do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app964542.Radio257290.PlaylistManager.";
	}

	public Radio257290_PlaylistManager() {
		super("Radio257290_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file no matter how old its timestamp is.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio257290_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns UNKNOWN when the preference has never been written. A stored string that is not a
	 * constant name makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * commit() writes synchronously, so readStatus called from elsewhere sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled file. A cancel without a failure
	 * leaves the status unchanged (LOADING), so onHandleIntent separates the cases by checking the
	 * cancel flags and status.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is read before loading starts, so age is measured from the start of the
				// load. With maxAge 86,400,000 and a timestamp 90,000,000 ms old, the file is
				// STALE and null is returned.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this,
						filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()
						) {
					long age = currentTime
							- playlistLoader.timestamp;
					// A non-positive max age turns off the age check. A negative age, meaning a
					// timestamp in the future, counts as stale.
					if (maxAgeMillisecs <= 0
							|| (age >= 0 && age <= maxAgeMillisecs)) {
						result = playlistLoader.getPlaylist(
								this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING and an
	 * error broadcast. On success the method returns early after the saved broadcast. The new
	 * loader replaces playlistLoader, and onDestroy leaves it running while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader
							.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							EXTRA_FILENAME,
							filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status extra comes from the current field, so callers call setStatus before this.
	 * Filename and id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status rather than the instance field, so any component can
	 * call them.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled only when no save is in progress, which lets a save finish. The
	 * expander is cancelled either way. The loader is stopped by setting its state field directly.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning()
						|| playlistLoader.isPending()) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning()
					|| playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the work starts, so isLoadingOrExpanding returns true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel takes priority over a loaded playlist. The expander check also
					// catches a cancel left over from an earlier expand in the same instance.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast goes out, so receivers
							// that call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// If currentPlaylist is null, the status becomes ERROR_EXPANDING and the error
				// broadcast carries neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					// Kept so that error broadcasts sent after expansion still carry the id of the
					// playlist that was expanded.
					String originalPlaylistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and sets
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistExpander(playlist.id, playlist.folder);
							if (playlistExpander != null) {
								// A resource extra that is left out defaults to 0, which
								// getStringArray rejects with Resources.NotFoundException.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.album = playlist.album;
								playlistExpander.category = playlist.category;
								expandedPlaylist = playlistExpander.expand(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// As with loading, a cancel takes priority over a successful expansion.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						// Status becomes EXPANDED before AudioService and receivers are told. An
						// optional save then moves it on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later
							// ACTION_SAVE writes the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// For valid input, savePlaylist sets SAVING again; invalid input moves straight on
				// to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work that is
	 * already running. stopSelf() leads to onDestroy, and the cancel intent is still passed to
	 * super, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
