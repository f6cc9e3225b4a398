/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. setStatus writes every status to a field and
 * also, with a synchronous commit, to private shared preferences; the static readStatus,
 * isLoading, isExpanding and isSavingOrExpanding read it from there. A loaded or expanded playlist
 * becomes the static currentPlaylist, which later EXPAND and SAVE requests work on, so a load or
 * setCurrentPlaylist must come first. CANCEL arrives through onStartCommand on the main thread and
 * flags the running loader or expander, and onHandleIntent checks those flags after the work
 * returns.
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

public class Radio257243_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager.broadcast.ERROR";
	
	private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257243.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";

	/**
	 * Static so it outlives a service instance: the next request may run in a new instance, and it
	 * still sees the playlist loaded or expanded by an earlier one.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Sets the maximum age to 0, which makes loadPlaylist skip the staleness check and accept a
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename){
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio257243_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Radio257243_PlaylistManager() {
		super("Radio257243_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or the open fails or is cancelled.
	 * A failed open sets ERROR_LOADING; a cancelled one leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The loader is kept in a field so a CANCEL handled in onStartCommand can flag it while
		// load is still reading.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The clock is read before load, so the age is measured from when the request
				// started rather than from when reading finished.
				final long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMilliSecs = nowMillis - loader.timestamp;
					// Stale means an age outside 0..maxAgeMillis. For example, with a limit of
					// 86,400,000 and a timestamp 90,000,000 ms before now, the age is over the
					// limit and STALE is set. A timestamp in the future gives a negative age and
					// is also stale.
					if (maxAgeMillis > 0L
							&& (ageMilliSecs < 0L || ageMilliSecs > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent replaces currentPlaylist and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; setStatus stores name(), so valueOf maps the
	 * text back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				// SAVED is broadcast only after save returns without an IOException.
				broadcastManager.sendBroadcast(intent);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The commit is synchronous, so the status is on disk before the caller sends its next
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever the status field holds at that moment, so callers set the failure status
	 * first; the filename and playlist ID are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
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

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// EXPANDING also counts as loading here.
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is flagged cancelled unless a save is under
		// way, so destroying the service does not cut off a write. An active expander is cancelled
		// in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the maximum age is 86,400,000 ms (24 hours);
				// createLoadIntent always sets it to 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename is reported as ERROR_LOADING without trying to read
				// anything.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns and overrides its result,
					// so a playlist read just before CANCEL is thrown away and reported as
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left behind, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean success = false;
				String playlistId = null;
				// Works on a snapshot of currentPlaylist; if no playlist was loaded, the request
				// ends in ERROR_EXPANDING.
				final Playlist toExpand = currentPlaylist;
				if (toExpand != null) {
					playlistId = toExpand.id;
					// Each of the four resource IDs defaults to 0 when absent, so callers must
					// pass IDs of string-array resources.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesResourceId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saving then depends on the
					// extra alone, and savePlaylist reports ERROR_SAVING for the null name.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before this request was taken from the queue stops it
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else {
						if (toExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(toExpand.id,
										toExpand.folder);
								if (expander != null) {
									String[] resFiles = resources
											.getStringArray(filesResourceId), resTitles = resources
											.getStringArray(titlesResourceId), resDescriptions = resources
											.getStringArray(descriptionsResourceId), resTrackTypes = resources
											.getStringArray(trackTypesResourceId);
									// The expander is built from only the id and folder, so the
									// remaining metadata is copied onto it from the source
									// playlist.
									expander.description = toExpand.description;
									expander.author = toExpand.author;
									expander.imageUrl = toExpand.imageUrl;
									expander.category = toExpand.category;
									expandedPlaylist = expander.expand(resFiles, resTitles,
											resDescriptions, resTrackTypes).build();
								}
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							success = true;
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, before currentPlaylist is
							// replaced by it.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a successful expansion,
								// and the EXPANDED broadcast goes out before any save.
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast. If it fails it sets
							// ERROR_SAVING, and because success is already true, ERROR_EXPANDING
							// does not overwrite it.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}

						if (!success) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; when there is no currentPlaylist it reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
