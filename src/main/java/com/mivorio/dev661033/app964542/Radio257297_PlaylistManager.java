/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time.
 * The last loaded or expanded playlist is kept in a static field, and each status change is stored
 * in SharedPreferences so that the static helpers can report progress without a service instance.
 * A load reads a file through Playlist.PlaylistLoader, checks how old it is, and sends a loaded,
 * not-loaded or error broadcast. An expand builds a new playlist from the current one plus four
 * string-array resources, and can save it afterwards. A cancel intent is handled in onStartCommand
 * on the main thread, because onHandleIntent would only reach it after the work already queued.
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

public class Radio257297_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix returns it to
	 * other classes.
	 */
	private static final String ACTION_PREFIX = 
			"com.mivorio.dev661033.app964542.Radio257297.PlaylistManager.";
	private static final String ACTION_LOAD = 
			 ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = 
			 ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = 
			 ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = 
			 ACTION_PREFIX + "action.CANCEL";
	/**
	 * These are sent only through LocalBroadcastManager, so they are delivered only inside the
	 * app's own process.
	 */
	private static final String BROADCAST_ERROR = 
			 ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = 
			 ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			 ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			 ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String EXTRA_FILENAME = 					
			"com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 					
			"com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 					
			"com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 					
			"com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 					
			"com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 					
			"com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 					
			"com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = 					
			"com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = 					
			"com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";

	/**
	 * This field is static, so it outlives the service instance, which IntentService stops once
	 * its queue is empty. It changes only after a successful load or expansion, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * setStatus also writes this value to preferences, and the static helpers below read that
	 * stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	private static final String PREFS_FILENAME = 
		"com.mivorio.dev661033.app964542.Radio257297.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Returns UNKNOWN if no status has ever been stored; valueOf throws IllegalArgumentException
	 * if the stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFS_FILENAME, 0);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
		
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING is counted here because an expansion can end with a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any file age is accepted; intents
	 * that lack this extra get a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio257297_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio257297_PlaylistManager() {
		super("Radio257297_PlaylistManager");		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is doing the write, so it is not marked cancelled; only a
		// pending or running load is stopped.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null when the file is missing, unreadable, too old, cancelled or flagged with an
	 * error. If the loader is cancelled without throwing, the status stays LOADING; an error sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so loading time does not count toward the age.
				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now,
				// the check fails and the status becomes STALE. A timestamp in the future gives a
				// negative age, which is also treated as stale unless the max age is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					if (maxAgeMilliSecs <= 0 || 
							(ageMillis >= 0 && ageMillis <= maxAgeMilliSecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sets
						// currentPlaylist and sends the broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}			
			} catch (FileNotFoundException e) {				
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}

	/**
	 * The playlist must be non-null and the file name non-empty. Otherwise, or on an IOException,
	 * the status becomes ERROR_SAVING and an error broadcast is sent, whose file name may be null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The shared loader field is reused for the write, which is why onDestroy checks for
			// SAVING before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {					
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
					saved = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}			
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes the value synchronously on the worker thread, so a getStatus call
				// made right after sees the new status.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is included so receivers can tell which stage failed; the file name
		// and ID are added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				// LOADING is set before the file name is checked, so an empty name still goes
				// through LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after loadPlaylist returns and takes precedence even if
				// a playlist was read, although loadPlaylist may already have set FRESH and told
				// AudioService. The expander field can still hold an expander from an earlier
				// EXPAND on this instance.
				if (cancelled || (loader != null /* shouldn't ever be null */ && 
						loader.isCancelled()) || (expander != null /* could be null */ && 
						expander.isCancelled())) {					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null /* could be null */) {
					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on this success path.
						currentPlaylist = playlist;
						intent2.putExtra(EXTRA_FILENAME, filename);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					// The status here may be STALE, NOT_FOUND or ERROR_LOADING.
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// An EXPAND needs a current playlist; without one it ends in ERROR_EXPANDING with
				// a null playlist ID.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPl = currentPlaylist;
				String playlistId = null;
				if (currentPl != null) {
					playlistId = currentPl.id;
					boolean broadcastExpanded = false;
					// Each of the four resource-ID extras must name a string array; the default of
					// 0 names none, and getStringArray then throws Resources.NotFoundException.
					final int filenamesArrayResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check. For example, with the flag true and no
					// file name, savePlaylist receives null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!"".equals(filename) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// cancelled may have been set by a CANCEL that arrived while earlier intents
					// were still queued.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPl.id);
						return;
					} else if (currentPl != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPl.id,
									currentPl.folder);
							if (expander != null) {
								final String[] filenamesArray = 
										resources.getStringArray(filenamesArrayResId);
								final String[] titlesArray = 
										resources.getStringArray(titlesArrayResId);									
								final String[] descriptionsArray = 
										resources.getStringArray(descriptionsArrayResId);
								final String[] trackTypesArray = 
										resources.getStringArray(trackTypesArrayResId);
								// The author, image, description and category come from the
								// current playlist, so the expanded playlist keeps them.
								expander.author = currentPl.author;
								expander.imageUrl = currentPl.imageUrl;
								expander.description = currentPl.description;
								expander.category = currentPl.category;
								playlist = expander.expand(filenamesArray, titlesArray, 
										descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// This is checked after expand returns, so a cancel during expansion takes
					// precedence over a playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// This is notified with the expanded playlist, and only
							// afterwards is currentPlaylist replaced.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}
							broadcastExpanded = true;
						}
						// The save runs only after a successful expansion, moving the status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (broadcastExpanded) {
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPl = currentPlaylist;
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code replace the shared playlist without sending an intent to the service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
