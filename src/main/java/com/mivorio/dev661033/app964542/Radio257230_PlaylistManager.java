/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoading can read progress from other components. Loaded or expanded playlists are kept in the
 * static currentPlaylist. A later EXPAND or SAVE request works on that playlist, so those requests
 * need an earlier LOAD or setCurrentPlaylist. A CANCEL intent is handled on the main thread in
 * onStartCommand, where it flags the active loader and expander before stopping the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257230_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances; EXPAND and SAVE read it, and it is replaced after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set from the main thread by a CANCEL intent and checked by the worker thread after loading
	 * and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio257230_PlaylistManager() {
		super("Radio257230_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Keys.action.LOAD, null, context, Radio257230_PlaylistManager.class);

		intent.putExtra(Keys.extra.FILENAME, filename);
		intent.putExtra(Keys.extra.MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Returns the playlist only when loading succeeded and, for a positive maxAge, the saved
	 * timestamp is neither older than maxAge nor in the future. Otherwise it returns null with
	 * status ERROR_LOADING, STALE or NOT_FOUND, or with status left at LOADING when the loader was
	 * only cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					p = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAge 86,400,000 (24 hours) and a timestamp saved 25 hours
					// ago, age is 90,000,000, so the playlist is treated as stale; a negative age
					// from a future timestamp is stale too.
					long age = now - loader.timestamp;

					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						p = null;
					} else {
						p = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (p);
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus defStatus = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot, the same name
		// setStatus writes to.
		SharedPreferences prefs = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			String str = prefs.getString("STATUS", defStatus.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			defStatus = PlaylistStatus.valueOf(str);
		}

		return (defStatus);
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ("com.mivorio.dev661033.app964542.Radio257230.PlaylistManager.");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	/**
	 * Rejects a null playlist or a null or empty path with ERROR_SAVING and an error broadcast.
	 * Otherwise it wraps the playlist in a new loader, saves it and broadcasts PLAYLIST_SAVED with
	 * the path.
	 */
	private void savePlaylist(Playlist p, String path) {
		if (p == null || path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, path);
					setStatus(PlaylistStatus.SAVED);
					//broadcast message
					{
						Intent intent = new Intent();
						intent.setAction(Keys.action.PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(Keys.extra.FILENAME, path);

						broadcastManager.sendBroadcast(intent);
					}
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(path, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		// commit writes synchronously, so a getStatus call made right after this one already sees
		// the new value.
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Keys.action.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Keys.extra.STATUS, status.name());
		if (filename != null)
			intent.putExtra(Keys.extra.FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Keys.extra.PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Extras are named under the package name, while actions and broadcasts are named under the
	 * action prefix, which equals the outer getActionPrefix.
	 */
	static class Keys {
		static String getPackageName() {
			return ("com.mivorio.dev661033.app964542");
		}

		static String getActionPrefix() {
			return (getPackageName() + ".Radio257230.PlaylistManager.");
		}

		static class extra {
			static String FILENAME = getPackageName() + ".PlaylistManager.extra.FILENAME";
			static String FILES_RES_ID = getPackageName() + ".PlaylistManager.extra.FILES_RES_ID";
			static String TITLES_RES_ID = getPackageName() + ".PlaylistManager.extra.TITLES_RES_ID";
			static String DESCRIPTIONS_RES_ID = getPackageName() + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
			static String TRACK_TYPES_RES_ID = getPackageName() + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
			static String SAVE_AFTER_EXPANDING = getPackageName() + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
			static String MAX_AGE_MILLISECS = getPackageName() + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
			static String STATUS = getPackageName() + ".PlaylistManager.extra.STATUS";
			static String PLAYLIST_ID = getPackageName() + ".PlaylistManager.extra.PLAYLIST_ID";
		}

		static class action {
			static String LOAD = getActionPrefix() + "action.LOAD";
			static String EXPAND = getActionPrefix() + "action.EXPAND";
			static String SAVE = getActionPrefix() + "action.SAVE";
			static String CANCEL = getActionPrefix() + "action.CANCEL";

			static String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
			static String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
			static String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
			static String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
			static String ERROR = getActionPrefix() + "broadcast.ERROR";
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write can finish; otherwise a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Keys.action.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(Keys.extra.FILENAME);
				// An intent without this extra uses 86,400,000 ms; createLoadIntent always sets 0,
				// which disables the age check.
				long maxAgeMilli = intent.getLongExtra(Keys.extra.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); //uses 24 hours if not given
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMilli);

					// Cancellation takes precedence over a result: a CANCEL that arrived during
					// loading reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						//broadcast message
						if (p != null) {
							Intent bintent = new Intent();
							bintent.setAction(Keys.action.PLAYLIST_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = p;
							bintent.putExtra(Keys.extra.FILENAME, filename);
							bintent.putExtra(Keys.extra.PLAYLIST_ID, p.id);

							broadcastManager.sendBroadcast(bintent);
						}
					} else {
						//broadcast message
						{
							Intent bintent = new Intent();
							bintent.setAction(Keys.action.PLAYLIST_NOT_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							bintent.putExtra(Keys.extra.STATUS, status.name());
							bintent.putExtra(Keys.extra.FILENAME, filename);

							broadcastManager.sendBroadcast(bintent);
						}
					}
				}
			} else if (Keys.action.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p1 = currentPlaylist;

				if (p1 != null) {
					String id = p1.id;
					// Each resource array id defaults to 0 when the extra is missing, and
					// getStringArray throws Resources.NotFoundException for id 0.
					int filesAry = intent.getIntExtra(Keys.extra.FILES_RES_ID, 0);
					int titlesAry = intent.getIntExtra(Keys.extra.TITLES_RES_ID, 0);
					int descsAry = intent.getIntExtra(Keys.extra.DESCRIPTIONS_RES_ID, 0);
					int typesAry = intent.getIntExtra(Keys.extra.TRACK_TYPES_RES_ID, 0);
					String path = intent.getStringExtra(Keys.extra.FILENAME);
					// Saving after expansion needs the flag and a path other than the empty
					// string. A null path passes here and is rejected later by savePlaylist with
					// ERROR_SAVING.
					boolean save = !"".equals(path) && intent.getBooleanExtra(Keys.extra.SAVE_AFTER_EXPANDING, false);
					Playlist p = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p1.id);
						return;
					} else if (p1 != null) {
						Resources res = getResources();

						if (res != null) {
							// The expander starts from the current playlist's own lists, and
							// expand adds the resource arrays to them before build creates the new
							// playlist.
							expander = new Playlist.PlaylistExpander(p1.id, p1.folder);
							if (expander != null) {
								String[] files = res.getStringArray(filesAry);
								String[] titles = res.getStringArray(titlesAry);
								String[] descs = res.getStringArray(descsAry);
								String[] types = res.getStringArray(typesAry);

								expander.files = p1.files;
								expander.titles = p1.titles;
								expander.descriptions = p1.descriptions;
								expander.trackTypes = p1.trackTypes;

								p = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					// Checked before the result, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING rather than as a success.
					if (expander != null && expander.isCancelled()) {
						//expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded p, which currentPlaylist and the
						// broadcast use too.
						AudioService.onPlaylistExpanded(p);

						//broadcast message
						if (p != null) {
							Intent bintent = new Intent();
							bintent.setAction(Keys.action.PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							bintent.putExtra(Keys.extra.PLAYLIST_ID, p.id);

							broadcastManager.sendBroadcast(bintent);
						}

						// Saving follows the PLAYLIST_EXPANDED broadcast and moves the status on
						// to SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(p, path);
						}
					} else {
						//something failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					//something failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Keys.action.SAVE.equals(action)) {
				// SAVE works on currentPlaylist, so it needs an earlier load, expansion or
				// setCurrentPlaylist; with none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String path = intent.getStringExtra(Keys.extra.FILENAME);
				Playlist p = currentPlaylist;

				savePlaylist(p, path);
			} else if (Keys.action.CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
		// request is still running on the worker thread. The CANCEL intent itself is still queued
		// and does nothing in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();

			if (Keys.action.CANCEL.equals(action)) {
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

		return (super.onStartCommand(intent, flags, startId));
	}

}
