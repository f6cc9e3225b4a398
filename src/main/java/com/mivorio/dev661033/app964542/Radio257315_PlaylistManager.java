/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. The latest playlist is kept in a
 * static field: a load stores it, an expand reads it as the base and replaces it with the full
 * version, and a save writes it to a file. Each state change is also written to SharedPreferences,
 * so the static status queries work without a service instance. A cancel request is caught in
 * onStartCommand on the main thread and sets flags that the worker checks after loading or
 * expanding.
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

public class Radio257315_PlaylistManager extends IntentService {

	static final String LoadPlaylistAction = "com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.action.LOAD";
	static final String ExpandPlaylistAction = "com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.action.EXPAND";
	static final String SavePlaylistAction = "com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.action.SAVE";
	static final String CancelLoadOrExpandAction = "com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions are built from getPackagePrefix, while request actions are literal
	 * strings; receivers must register with LocalBroadcastManager because every broadcast here is
	 * sent locally.
	 */
	static final String PlaylistLoadedBroadcastAction = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	static final String PlaylistNotLoadedBroadcastAction = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PlaylistExpandedBroadcastAction = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String PlaylistSavedBroadcastAction = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ErrorBroadcastAction = getPackagePrefix() + "broadcast.ERROR";
	static final String FilenameExtra = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	static final String MaxAgeMillisecondsExtra = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String playlistIdExtra = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	static final String FilesResIdExtra = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	static final String TitlesResIdExtra = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	static final String DescriptionsResIdExtra = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TrackTypesResIdExtra = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String saveAfterExpandingExtra = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String StatusExtra = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives any single service instance; the loaded-playlist and
	 * expanded-playlist handlers replace it, and the expand and save handlers read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read
	 * this field, not the stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these objects on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	public Radio257315_PlaylistManager() {
		super("Radio257315_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; an intent without this extra gets
	 * the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LoadPlaylistAction, null, context, Radio257315_PlaylistManager.class);
		intent.putExtra(FilenameExtra, filename);
		intent.putExtra(MaxAgeMillisecondsExtra, (long) 0);
		return intent;
	}

	/**
	 * Returns the playlist or null and leaves the outcome in status: FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, or still LOADING if the loader was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long loadOnlyIfNewerThanMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before loading, so the file age is measured from the start of the
				// request.
				long currentTimeMilliseconds = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long fileAgeMilliseconds = currentTimeMilliseconds - playlistLoader.timestamp;
					// Example: a limit of 86400000 and a file stamped two hours earlier gives an
					// age of 7200000, so the playlist is FRESH; a timestamp in the future gives a
					// negative age and is treated as STALE.
					if (loadOnlyIfNewerThanMilliseconds <= 0 || (fileAgeMilliseconds >= 0 && fileAgeMilliseconds <= loadOnlyIfNewerThanMilliseconds)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Playlist file is too old
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				playlist = null;
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A missing key yields UNKNOWN; a stored name must match a PlaylistStatus constant, or valueOf
	 * throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPackagePrefix() {
		return "com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING before any loader is
	 * made.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so onDestroy can see it, but onDestroy leaves it running
		// while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent localIntent = new Intent();
				localIntent.setAction(PlaylistSavedBroadcastAction);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(FilenameExtra, filename);
				localBroadcastManager.sendBroadcast(localIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes before returning, so the stored status is current before the next step or
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the current status, so each caller sets the error status
	 * first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ErrorBroadcastAction);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(StatusExtra, status.name());
		if (filename != null) {
			localIntent.putExtra(FilenameExtra, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(playlistIdExtra, playlistId);
		}
		localBroadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager; IntentService calls onCreate before any intent is
		// handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still working during a save is left to finish; loading loaders and any active
		// expander are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (LoadPlaylistAction.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FilenameExtra);
				// defaults to one day
				long loadOnlyIfNewerThanMilliseconds = intent.getLongExtra(MaxAgeMillisecondsExtra, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, loadOnlyIfNewerThanMilliseconds);
				// The expander is checked too because a cancel request cancels both objects, not
				// just the loader.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(PlaylistLoadedBroadcastAction);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is stored before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						localIntent.putExtra(FilenameExtra, filename);
						localIntent.putExtra(playlistIdExtra, playlist.id);
						localBroadcastManager.sendBroadcast(localIntent);
					}
					return;
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(PlaylistNotLoadedBroadcastAction);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing loaded, for example STALE or NOT_FOUND.
					localIntent.putExtra(StatusExtra, status.name());
					localIntent.putExtra(FilenameExtra, filename);
					localBroadcastManager.sendBroadcast(localIntent);
					return;
				}
			} else if (ExpandPlaylistAction.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand; without one the
				// request ends in ERROR_EXPANDING.
				Playlist basePlaylist = getCurrentPlaylist();
				Playlist fullPlaylist;
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					// Callers must supply all four array resource IDs; the four arrays are passed
					// in the same order to expand.
					final int filesResId = intent.getIntExtra(FilesResIdExtra, 0);
					final int titlesResId = intent.getIntExtra(TitlesResIdExtra, 0);
					final int descriptionsResId = intent.getIntExtra(DescriptionsResIdExtra, 0);
					final int trackTypesResId = intent.getIntExtra(TrackTypesResIdExtra, 0);
					final String filename = intent.getStringExtra(FilenameExtra);
					// An empty filename turns off saving even if the flag is set; the flag
					// defaults to false.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(saveAfterExpandingExtra, false));
					if (cancelled) {
						fullPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							fullPlaylist = null;
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copied from the base so the expanded playlist keeps the base
								// playlist's author, image, album and description.
								playlistExpander.author = basePlaylist.author;
								playlistExpander.imageUrl = basePlaylist.imageUrl;
								playlistExpander.album = basePlaylist.album;
								playlistExpander.description = basePlaylist.description;
								fullPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						} else {
							fullPlaylist = null;
						}
					} else {
						fullPlaylist = null;
					}
					// Checked after expand because a cancel from onStartCommand can arrive while
					// expand runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (fullPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expanded playlist before the broadcast is sent
						// and the stored playlist is replaced.
						AudioService.onPlaylistExpanded(fullPlaylist);
						if (fullPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(PlaylistExpandedBroadcastAction);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(fullPlaylist);
							localIntent.putExtra(playlistIdExtra, fullPlaylist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}
						// savePlaylist sets its own SAVING, SAVED or ERROR_SAVING status and sends
						// its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(fullPlaylist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					// No base playlist exists, so the error broadcast carries neither a filename
					// nor a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (SavePlaylistAction.equals(action)) {
				// A null current playlist or a missing filename makes savePlaylist record
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(FilenameExtra);
				savePlaylist(playlist, filename);
			} else if (CancelLoadOrExpandAction.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CancelLoadOrExpandAction.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service, which leads to onDestroy cancelling any loader or expander
				// that is still active.
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, which onHandleIntent later ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
