/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * CANCEL intent is handled at once in onStartCommand on the main thread, where it flags the
 * running loader or expander. Each step records its progress through setStatus, which keeps the
 * status in a field for broadcast extras and also persists it to shared preferences, so the static
 * readStatus helpers can query it from anywhere. Results go out as local broadcasts. A loaded or
 * expanded playlist becomes the static current playlist that EXPAND and SAVE then work on, so an
 * EXPAND needs a prior LOAD or a call to setCurrentPlaylist.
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

public class Radio257268_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers through the static accessors; null until first set
	 * by a successful load, an expansion or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile; it
	 * is never reset, so it stays set for every later load or expand intent this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * The same field also holds the saver created in savePlaylist, which is why onDestroy checks
	 * the status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio257268_PlaylistManager() {
		super("Radio257268_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(LOAD_ACTION, null, context, Radio257268_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 = forced always load
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise the stored string is the enum
	 * name that setStatus wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PACKAGE_PREFIX,
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS_PREF_KEY)) {
				status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null unless the file opened and was fresh enough. The status is then STALE,
	 * NOT_FOUND or ERROR_LOADING, or stays LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Age is measured from just before loading started, against the timestamp the
				// loader reports.
				long start = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastAge = start - loader.timestamp;

					// A max age of zero or less accepts any age; otherwise the age must lie within
					// 0..maxAge. With the 24h default of 86,400,000 ms, a timestamp two hours old
					// gives 7,200,000 and is FRESH, while a timestamp in the future gives a
					// negative age and is STALE.
					if ((maxAgeMillis <= 0) || ((lastAge >= 0)
							&& (lastAge <= maxAgeMillis))) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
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

		return p;
	}

	/**
	 * commit writes synchronously, so the new status is stored before any following broadcast lets
	 * other components call readStatus.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;

		SharedPreferences sp = getSharedPreferences(PACKAGE_PREFIX,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(STATUS_PREF_KEY, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename and an I/O failure all end in ERROR_SAVING plus an
	 * error broadcast; only a completed save sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean success = false;
		boolean errorOccurred = false;

		if (p != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);

				// The loader field now points at this saver, which onDestroy leaves alone while
				// the status is SAVING.
				loader = new Playlist.PlaylistLoader(p);

				if (loader != null) {
					try {
						loader.save(this, filename);
						success = true;
					} catch (IOException e) {
						e.printStackTrace();
						errorOccurred = true;
					}
				}
			} else {
				errorOccurred = true;
			}
		} else {
			errorOccurred = true;
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} else if (errorOccurred) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Carries the current status name so receivers can tell which stage failed; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistTag) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistTag != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistTag);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Because the loader field may hold a saver, it is cancelled only when no save is in
		// progress, and only if it is still running or pending.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		Playlist newPlaylist = null;
		// Used when a LOAD intent carries no max-age extra; createLoadIntent always passes 0
		// instead.
		long maxAgeMillis = 86400000l; // 24hours

		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Persisted first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				newPlaylist = loadPlaylist(filename, maxAgeMillis);

				// Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
				// discarding a playlist even if one was loaded.
				if (cancelled || ((loader != null && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting, so receivers that call getCurrentPlaylist see the
					// new playlist.
					setCurrentPlaylist(newPlaylist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left, letting receivers tell a stale
					// file from a missing or unreadable one.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// need something to expand
				playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistTag = playlist.id;
				int filenamesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterLoading = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources r = getResources();
					if (r != null) {
						// The expander is built from the current playlist's id and folder, and
						// copies its author, image URL, album and category before expand and build
						// produce the new playlist.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

						if (this.expander != null) {
							String[] fileNames = r.getStringArray(filenamesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] fileTrackTypes = r.getStringArray(trackTypesResId);
							this.expander.author = playlist.author;
							this.expander.imageUrl = playlist.imageUrl;
							this.expander.album = playlist.album;
							this.expander.category = playlist.category;
							newPlaylist = this.expander
									.expand(fileNames, titles,
											descriptions,
											fileTrackTypes)
									.build();
						}
					}
				}

				// Checked before newPlaylist, so a cancel during expansion wins even if build
				// returned a playlist.
				if ((this.expander != null) && this.expander.isCancelled()) {	
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistTag);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs on this same worker thread after the expanded broadcast, moving
					// the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterLoading) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistTag);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// With a null current playlist or a missing filename, savePlaylist goes straight
				// to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Runs on the main thread, so a CANCEL can reach the loader and expander while onHandleIntent
	 * is still busy with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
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

		// The superclass still queues the CANCEL intent, but onHandleIntent has no branch for that
		// action and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Names both the shared preferences file and the start of every action and broadcast string;
	 * extras use the separate EXTRA_PREFIX.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev661033.app964542.Radio257268.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app964542.PlaylistManager";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	static final String LOAD_ACTION = PACKAGE_PREFIX + ".action.LOAD";
	static final String EXPAND_ACTION = PACKAGE_PREFIX + ".action.EXPAND";
	static final String SAVE_ACTION = PACKAGE_PREFIX + ".action.SAVE";
	static final String CANCEL_ACTION = PACKAGE_PREFIX + ".action.CANCEL";
	static final String STATUS_PREF_KEY = "STATUS";
	static final String PLAYLIST_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST_ACTION = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
	static final String ERROR_BROADCAST_ACTION = PACKAGE_PREFIX + ".broadcast.ERROR";
	
	/**
	 * Returns the prefix, with its trailing dot, that begins every action and broadcast action
	 * string above.
	 */
	public static String getActionPrefix() {
		return PACKAGE_PREFIX + ".";
	}
}
