/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist through
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from the current one
 * plus four string-array resources, and SAVE writes the current playlist to a file. Each step
 * records its state with setStatus, which keeps it in a field and in a private SharedPreferences
 * entry, and each step reports its outcome as a local broadcast. The static currentPlaylist
 * carries the result of LOAD or EXPAND forward to later EXPAND and SAVE requests, even across
 * service instances. CANCEL is handled on the main thread in onStartCommand, which sets flags that
 * the worker checks once a load or expansion has returned. The static status helpers let other
 * components poll the stored state whether or not the service is running.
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

public class Radio257270_PlaylistManager extends IntentService {
	/**
	 * Volatile because onHandleIntent assigns it on the worker thread while onStartCommand and
	 * onDestroy read and cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value's name, so setStatus
	 * must run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The only assignment is the CANCEL branch of onStartCommand, and nothing here clears it, so
	 * it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so it outlives a single service instance; a successful LOAD or EXPAND replaces it, as
	 * does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    public Radio257270_PlaylistManager() {
        super("Radio257270_PlaylistManager");
    }

	/**
	 * The max age of 0 makes loadPlaylist treat the saved file as never stale; an intent without
	 * this extra would get the 86400000 ms default instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ctx, Radio257270_PlaylistManager.class);
		intent.setAction("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the file is
	 * fresh; every other path returns null. A cancelled load changes no status here, so
	 * onHandleIntent records it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so the age is measured from when the request began, not from
				// when reading finished.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// A max age of zero or less means the saved playlist never goes stale
					long age = now - playlistLoader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
					// exceeds maxAge and the result is STALE; a timestamp later than now gives a
					// negative age and is also STALE.
					boolean isStale = maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs);
					if (!isStale) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it as
						// current and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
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
		return playlist;
	}

	/**
	 * Reads the persisted value, so any component can see the last recorded state. It is UNKNOWN
	 * when the key is absent, and valueOf throws IllegalArgumentException on a name the enum
	 * lacks.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(statusStr);
			}
		}
		return ret;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success the status goes SAVING then SAVED and PLAYLIST_SAVED carries the filename; a null
	 * playlist, a null or empty filename, or an IOException gives ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so onDestroy can see the active loader; it leaves it uncancelled
		// while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns reads the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("STATUS", status.name());
				prefsEd.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status first; FILENAME and
	 * PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each helper reads the persisted status once and compares it with the listed states.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this; the framework runs onCreate before any onHandleIntent
		// call.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active loader is marked cancelled unless the status is SAVING, so a save in progress
		// is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService passes intents to this method one at a time on its worker thread, so LOAD,
		// EXPAND and SAVE never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
				// A missing extra gives 86400000 ms, that is 24 hours; createLoadIntent always
				// sends 0.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loadPlaylist returns, so a CANCEL received during the load is
					// reported as CANCELLED_LOADING, and currentPlaylist is left unchanged even if
					// a playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
								(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory("android.intent.category.DEFAULT");

								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// The STATUS extra carries the reason loadPlaylist recorded, such as
							// STALE, NOT_FOUND or ERROR_LOADING; a null playlist without
							// cancellation always arrives here.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a current playlist from an earlier LOAD, EXPAND or
				// setCurrentPlaylist; without one the result is ERROR_EXPANDING with neither
				// filename nor id.
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					final String playlistId = (sourcePlaylist != null ? sourcePlaylist.id : null);

					// Callers must supply all four array resource ids; any missing one defaults to
					// 0.
					int filesId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
					// Saving is requested only when the flag is true and the filename is not the
					// empty string; a null filename passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpand = (!("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist playlist = null;

					// A CANCEL that arrived before expansion starts stops here with no expander
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (sourcePlaylist != null ? sourcePlaylist.id : null));
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander((sourcePlaylist != null ? sourcePlaylist.id : null), (sourcePlaylist != null ? sourcePlaylist.folder : null));
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);

								// Metadata is copied from the source playlist onto the expander so
								// the built playlist keeps it.
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.album = sourcePlaylist.album;
								playlistExpander.category = sourcePlaylist.category;

								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						}
					}

					// Cancellation is checked before success, so an expander cancelled mid-run
					// never replaces currentPlaylist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist, not the source one.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");

							// The expanded playlist becomes current, so a later SAVE or EXPAND
							// works from it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the stored status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist records ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.Radio257270.PlaylistManager.action.CANCEL".equals(action)) {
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
}
