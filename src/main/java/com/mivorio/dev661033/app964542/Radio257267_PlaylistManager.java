/*
 * Runs playlist jobs (load from a file, expand with resource string arrays, save to a file) one at
 * a time on the IntentService worker thread, and reports each result as a local broadcast.
 * onHandleIntent dispatches on the intent action: LOAD goes through loadPlaylist, EXPAND builds a
 * new playlist from currentPlaylist through a PlaylistExpander and may then save it, and SAVE
 * passes currentPlaylist to savePlaylist. Every status change goes through setStatus, which
 * updates the status field and also persists it to shared preferences, so the static getStatus and
 * isLoading helpers can read it without a service instance. Cancel requests arrive on the main
 * thread in onStartCommand, which marks the running loader or expander cancelled while the worker
 * checks those flags after each job.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257267_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; a successful load or expand replaces it,
	 * and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value passed to setStatus; the EXTRA_STATUS extra in every broadcast is taken
	 * from this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	private volatile boolean cancelled;

	public Radio257267_PlaylistManager() {
		super("Radio257267_PlaylistManager");
	}

	/**
	 * The caller must pass the returned intent to startService; a max age of 0 turns off the
	 * staleness check, whereas an intent without the extra gets a one-day limit in onHandleIntent.
	 */
	static android.content.Intent createLoadIntent(Context context, String filename) {
		android.content.Intent intent = new android.content.Intent(LOAD_ACTION, null, context, Radio257267_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// non-positive value = no age limit
		return intent;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the data is
	 * within the age limit; every other outcome returns null, with the reason left in status.
	 * Example: maxAgeMillisecs 3600000 and a timestamp two hours old gives age 7200000, which is
	 * over the limit, so the status is STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			try {
				// Read before the load runs, so the age is measured from the start of the request
				// and not from the end of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader reports cancelled or failed, nothing is built and null is returned;
				// a cancel leaves the status unchanged here, a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					// A negative age means the stored timestamp is later than now, and that also
					// counts as stale when a limit is set.
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// playlist is too old
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						// playlist is fresh
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent sends
						// PLAYLIST_LOADED_BROADCAST.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Because this return sits inside the try, the setStatus(status) call below runs
				// only after one of the exceptions is caught.
				return result;
			} catch (FileNotFoundException e) {
				// This assigns the local variable, which shadows the field; setStatus below is
				// what writes it to the field and preferences.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return result;
	}

	/**
	 * Reads the status from preferences and returns UNKNOWN when the key has not been written yet;
	 * a stored name that matches no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			String status = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		} else {
			result = PlaylistStatus.UNKNOWN;
		}
		return result;
	}

	//
	// CONSTANTS
	//

	private static final String PROLOG = "com.mivorio.dev661033.app964542.Radio257267.PlaylistManager.";
	/**
	 * Extras use this prefix, and actions and broadcasts use PROLOG, so a sender or receiver must
	 * build each name from the matching prefix.
	 */
	private static final String EXTRA_PROLOG = "com.mivorio.dev661033.app964542.PlaylistManager.";

	public static String getPackagePrefix() {
		return PROLOG;
	}

	private static final String LOAD_ACTION = PROLOG + "action.LOAD";
	private static final String EXPAND_ACTION = PROLOG + "action.EXPAND";
	private static final String SAVE_ACTION = PROLOG + "action.SAVE";
	private static final String CANCEL_ACTION = PROLOG + "action.CANCEL";

	/**
	 * These actions are sent only through LocalBroadcastManager, so only receivers registered in
	 * the same process get them.
	 */
	private static final String ERROR_BROADCAST = PROLOG + "broadcast.ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST = PROLOG + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = PROLOG + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = PROLOG + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = PROLOG + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_FILENAME = EXTRA_PROLOG + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PROLOG + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PROLOG + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PROLOG + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PROLOG + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PROLOG + "extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PROLOG + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PROLOG + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PROLOG + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * setStatus and getStatus use the same file name and key; changing either one would make the
	 * static status queries always return UNKNOWN.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257267.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSavingOrExpanding, so an expand job
	 * makes both methods return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent relies on this being set here, because every broadcast it sends goes
		// through localBroadcastManager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left running so the file write is not cut off;
		// the expander is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same Service, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(android.content.Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Each job records its in-progress status first, so a getStatus call during the
				// work shows LOADING, EXPANDING or SAVING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the limit defaults to 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L/*default value*/);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, using the flag from
					// onStartCommand or a cancelled loader or expander; when any of them is set,
					// the cancel outcome replaces the load result.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								android.content.Intent broadcastIntent = new android.content.Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast goes out, so a
								// receiver that calls getCurrentPlaylist sees the newly loaded
								// playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							android.content.Intent broadcastIntent = new android.content.Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// This reads the field, so it carries whatever loadPlaylist set:
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename skips loading and is reported as ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist that was already loaded or expanded; with none, the
				// job ends in ERROR_EXPANDING and the error broadcast has neither a filename nor a
				// playlist id.
				final Playlist playlist = currentPlaylist;
				final String playlistId = (playlist != null) ? playlist.id : null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					// A missing extra gives resource id 0, and getStringArray rejects that id by
					// throwing Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty check, but savePlaylist then rejects
					// it, so the save ends in ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's lists, receives
								// the resource arrays through expand, and build returns a separate
								// Playlist; the original object is not replaced until the expand
								// succeeds.
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander takes priority over any playlist it may have built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed here. currentPlaylist is switched to
						// the expanded one only afterwards.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							android.content.Intent broadcastIntent = new android.content.Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs inside this same worker call after the expanded broadcast,
						// so the stored status moves on from EXPANDED to SAVING and then to SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The playlist is read when the job runs, not when the intent was sent; a null
				// playlist ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a PlaylistLoader that wraps the playlist and stores it in the loader field,
	 * so a CANCEL request can reach it. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					android.content.Intent broadcastIntent = new android.content.Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					// This return is the only way to skip the error path below; every other
					// outcome reaches it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	// PlaylistStatus.ERROR_SAVING
	}

	/**
	 * The field is set first, and then the value is persisted with commit, which is synchronous
	 * and blocks the worker; a getStatus call made after this method returns reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The EXTRA_STATUS extra comes from the status field, so callers set the status before calling
	 * this; the filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		android.content.Intent broadcastIntent = new android.content.Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the main thread as soon as startService is called, so a CANCEL acts on the job that
	 * is running now instead of waiting in the worker's queue behind it.
	 */
	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId) {
		if (intent != null) {
			if (CANCEL_ACTION.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader or expander again; the
				// CANCEL intent is still passed to super, and its branch in onHandleIntent does
				// nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
