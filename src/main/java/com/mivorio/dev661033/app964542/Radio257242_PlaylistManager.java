/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept in a volatile field and also
 * committed to private SharedPreferences, so other components can query it through the static
 * readStatus helpers without a service instance. A successful load or expand puts its playlist in
 * the static sharedPlaylist, and expand and save both read from there, so expand needs an earlier
 * load. A cancel intent is caught in onStartCommand, which flags the running loader or expander;
 * the worker checks those flags after each step.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257242_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev661033.app964542.";
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Name of the private preferences file; the status is stored in it under PREFS_KEY_STATUS as
	 * an enum constant name.
	 */
	private static final String SHARED_PREFS_KEY = PACKAGE_PREFIX + "Radio257242.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Holds the last loaded or expanded playlist; EXPAND uses it as its source and SAVE writes it
	 * out.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Mirrors the persisted status; broadcasts copy this field's name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader, expander and cancelled fields are volatile because onStartCommand and onDestroy
	 * run on the main thread while onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager localBroadcast;

	public Radio257242_PlaylistManager() {
		super("Radio257242_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise maps the stored name back with
	 * valueOf, which matches because setStatus stores status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus callers elsewhere see the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist; an intent without this extra
	 * gets a default of 86400000 ms (24 hours) instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio257242_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

	/**
	 * Returns the playlist only when loading succeeds and the file is fresh enough; otherwise
	 * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in status, or leaves status
	 * untouched if the loader was cancelled. For example, with the clock read at 10000 and
	 * timestamp 4000, the age is 6000: a max of 5000 gives STALE, a max of 0 or 8000 gives FRESH.
	 * A negative age, meaning a timestamp later than the clock read, is STALE whenever a positive
	 * max is given.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		PlaylistStatus newStatus;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is read before loading, so how long the load takes does not count
				// toward the file's age.
				long timeBeforeLoading = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader gives null here without changing the status; a failed one
				// gives null with ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long lastModified = loader.timestamp;
					long age = timeBeforeLoading - lastModified;
					if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returning here keeps the catch-only status update below from overwriting FRESH,
				// STALE or ERROR_LOADING.
				return result;
			} catch(FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch(IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING because savePlaylist reuses the same field for the
		// save in progress.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			// LOADING is published before the filename is checked, so an empty filename moves
			// LOADING straight to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// A cancel that arrives during loading wins over whatever status loadPlaylist set and
			// is reported as CANCELLED_LOADING.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The broadcast carries the status set by loadPlaylist, so receivers can tell STALE,
			// NOT_FOUND and ERROR_LOADING apart.
			if(playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcast.sendBroadcast(broadcast);
				return;
			}
			if(playlist == null) {
				return;
			}
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before the broadcast, so a receiver can fetch it at
			// once with getSharedPlaylist.
			setSharedPlaylist(playlist);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcast.sendBroadcast(broadcast);
			return;
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// The source is read once into a local so the rest of this branch uses a single
			// playlist even if the static field is replaced meanwhile.
			final Playlist sourcePlaylist = sharedPlaylist;
			if(sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourcePlaylistId = sourcePlaylist.id;
			// A missing extra yields resource id 0, and getStringArray throws
			// Resources.NotFoundException for it; that exception is not caught here.
			int fileListKey = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titleListKey = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionListKey = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeListKey = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveAfterFilename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename passes this test, and
			// savePlaylist then rejects it and reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(saveAfterFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {
				Resources res = (sourcePlaylist != null ? getResources() : null);
				if(res != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
					if(expander != null) {
						String[] fileList = res.getStringArray(fileListKey);
						String[] titleList = res.getStringArray(titleListKey);
						String[] descriptionList = res.getStringArray(descriptionListKey);
						String[] trackTypeList = res.getStringArray(trackTypeListKey);
						// The expanded playlist keeps the id, folder, description, author, image
						// and category of its source, and gets its tracks from the four resource
						// arrays.
						expander.description = sourcePlaylist.description;
						expander.author = sourcePlaylist.author;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.category = sourcePlaylist.category;
						playlist = expander.expand(fileList, titleList, descriptionList, trackTypeList).build();
					}
				}
			}
			// A cancel that arrives during expand() is only noticed here, after it returns, and no
			// playlist is published.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			if(playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if(playlist == null) {
					return;
				}
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				setSharedPlaylist(playlist);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcast.sendBroadcast(broadcast);
				// Saving runs after the EXPANDED broadcast, so status moves on to SAVING and then
				// SAVED or ERROR_SAVING.
				if(saveAfterExpanding) {
					savePlaylist(playlist, saveAfterFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
			return;
		} else if(ACTION_SAVE.equals(action)) {
			// Saves the current shared playlist; if none has been loaded, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		} else if(ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
		return;
	}

	/**
	 * Wraps the playlist in a new loader held in the loader field, so onDestroy can see it and
	 * skips cancelling it while SAVING. A null playlist, a null or empty filename, or an
	 * IOException all end in ERROR_SAVING plus an error broadcast; only a completed save sends
	 * BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcast.sendBroadcast(broadcast);
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The current status name tells receivers which step failed; filename and playlist id are
	 * attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(i);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
