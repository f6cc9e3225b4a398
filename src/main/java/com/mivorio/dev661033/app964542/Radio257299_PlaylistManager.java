/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and keeps the single current Playlist in a static field that other components read and
 * replace. Each step records its progress with setStatus, which writes both a volatile field and a
 * private preferences entry, so the static getStatus helpers can read it without a service
 * instance. Results are reported as local broadcasts carrying the filename, playlist id or status
 * name. Cancel requests are handled in onStartCommand on the main thread, because queued requests
 * only reach onHandleIntent after the running one finishes.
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
public class Radio257299_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by the broadcast actions below, so receivers can match them.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.";

	static final String BROADCAST_PLAYLIST_LOADED = 			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = 			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = 				ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = 						ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME =                 		"com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID =                 	"com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =             		"com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =             		"com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =             "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =             	"com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =        	"com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS =                       	"com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
	/**
	 * A value of 0 turns off the age check in loadPlaylist; when the extra is absent, one day is
	 * used.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =            	"com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE =               	"com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD =                 	"com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =           		"com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =           		"com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.action.CANCEL";

	private static final String PREFS_NAME = 					"com.mivorio.dev661033.app964542.Radio257299.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String PREFS_STATUS = 					"STATUS";

	// Only one playlist at a time
    private static Playlist currentPlaylist;
	/**
	 * Created in onCreate, so broadcasts only reach receivers in this process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, so it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and checked by the worker thread in
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Used for both loading and saving; savePlaylist replaces it with a loader that wraps the
	 * playlist to write.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio257299_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	/**
	 * Returns UNKNOWN until setStatus has stored a value in the preferences file.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String value = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading, so callers treat an expansion as an unfinished load.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// LOADING is not counted as busy; only saving and expanding are.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    public Radio257299_PlaylistManager() {
        // Name given to the worker thread.
        super("Radio257299_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a cancel takes effect while the worker is
		// still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		// The intent is still queued by the superclass; a cancel reaching onHandleIntent does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only pending or running loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

			// Saves whatever playlist is current at the moment this request is handled.
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
					
			} else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// If any cancel flag was set, even a successfully loaded playlist is dropped
					// and the status becomes CANCELLED_LOADING.
					if (! cancelled && (playlistLoader == null || ! playlistLoader.isCancelled()) && (playlistExpander == null || ! playlistExpander.isCancelled())){
						if (playlist != null) {
							currentPlaylist = playlist;
							localBroadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_PLAYLIST_ID, playlist.id));
						} else {
							// The status that loadPlaylist set, such as STALE, NOT_FOUND or
							// ERROR_LOADING, tells receivers why nothing loaded.
							localBroadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_STATUS, status.name()).putExtra(EXTRA_FILENAME, filename));
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist; if there is none, the status becomes
				// ERROR_EXPANDING with no id in the broadcast.
				Playlist playlist = currentPlaylist;
				String playlistID = null;
				if (playlist != null) {
					playlistID = playlist.id;
					// A missing resource id comes back as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfter = ! "".equals(filename)
							&&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrives before the expander exists ends the request here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the id, folder and metadata of the current
							// playlist, then the four resource arrays, and build returns a new
							// Playlist.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								playlistExpander.author = playlist.author;
								playlistExpander.copyright = playlist.copyright;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Cancellation is checked again after expansion, and an expanded playlist is
					// then dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the new playlist before it becomes
							// current and before the broadcast goes out.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								currentPlaylist = playlist;
								localBroadcastManager.sendBroadcast(new Intent().setAction(BROADCAST_PLAYLIST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_PLAYLIST_ID, playlist.id));
							}
							// The status then goes from EXPANDED to SAVING, and then to SAVED or
							// ERROR_SAVING.
							if (saveAfter) {
								savePlaylist(playlist, filename);
	
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
        }
    }

	/**
	 * Returns a playlist only if the load was not cancelled, did not fail and is fresh enough;
	 * otherwise it returns null with the reason in status. For example, with maxAge 86,400,000 a
	 * file stamped 90,000,000 ms before now is STALE. A timestamp later than now, which gives a
	 * negative age, is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from the start of the request, so the time spent loading does
				// not count toward it.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// When cancelled, this returns null and leaves the status as LOADING.
				if (playlistLoader.isCancelled()) {
					// Cancelled
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Return null - playlist too stale
						setStatus(PlaylistStatus.STALE);
					} else {
                        playlist = playlistLoader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe){
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe){
				ioe.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return playlist;
	}


	/**
	 * Only a successful save returns early with a SAVED broadcast; every other path, including a
	 * null playlist or an empty filename, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy does not cancel this loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException ioe){
					ioe.printStackTrace();
				}
			}
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so getStatus called from elsewhere sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell which step failed; the filename and id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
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
		localBroadcastManager.sendBroadcast(intent);
	}

}
