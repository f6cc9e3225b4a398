/*
 * Runs playlist load, expand and save requests in order on the IntentService worker thread and
 * reports each outcome as a local broadcast. Each request first records a PlaylistStatus through
 * setStatus, which also writes it to private shared preferences, so the static is…Expanding
 * helpers can check progress from any ContextWrapper. Loading fills the static loadedPlaylist.
 * Expanding reads it, builds a fuller playlist from four string-array resources, replaces it and
 * can then save it. Saving writes loadedPlaylist through a PlaylistLoader. A CANCEL request is
 * handled in onStartCommand on the calling thread, where it flags the live loader and expander so
 * that the worker drops its current step.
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
public class Radio257257_PlaylistManager extends IntentService {

	private static final String THIS_CLASS_NAME = "Radio257257_PlaylistManager";

	/**
	 * Every action and result string starts with this prefix, so senders and receivers must use
	 * these exact constants for matching to work.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app964542.Radio257257.PlaylistManager.";
	}

	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * The result actions are sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so
	 * only receivers in this process registered for these actions get them.
	 */
	static final String RESULT_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String RESULT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String RESULT_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String RESULT_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String RESULT_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String THIS_PACKAGE_NAME = "com.mivorio.dev661033.app964542";
	/**
	 * Extra keys use the package name rather than the action prefix; callers must use these
	 * constants, not rebuilt strings.
	 */
	static final String EXTRA_FILENAME = THIS_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = THIS_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = THIS_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = THIS_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = THIS_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = THIS_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = THIS_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = THIS_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = THIS_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so that it outlives each service instance, which stops once its queue is empty; loads
     * and expansions replace it, while expand and save read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * change its state on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * A max age of 0 turns off the staleness check, unlike the one-day default onHandleIntent uses
	 * when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257257_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257257.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * The current status; setStatus also saves it to the shared preferences.
	 */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared in this class, so every later load or expand
     * in the same service instance ends in the cancelled branch.
     */
    private volatile boolean cancelled = false;

	/**
	 * Assigned in onCreate; every broadcast helper depends on it, so none can run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio257257_PlaylistManager() {
		super(THIS_CLASS_NAME);
	}
	
	/**
	 * 
	 * @param fileName the file to load the playlist from
	 * @param maxAgeMillisecs the maximum age of the saved playlist, or 0 for no limit
	 * @return the loaded playlist, or null if it was not loaded or is stale
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		
			Playlist playlist = null;
			// Kept in the field rather than a local so that a CANCEL arriving mid-load can reach
			// it and mark it cancelled.
			this.loader = new Playlist.PlaylistLoader();
			if (loader == null) return playlist;
	
			try {
				// The time is taken before loading starts, so slow file reading does not add to
				// the computed age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A failed load records ERROR_LOADING, while a cancelled load leaves the status at
				// LOADING and returns null, so onHandleIntent can report the cancellation.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return playlist;
	
				long age = now - loader.timestamp;
				// With maxAge 86,400,000 and age 90,000,000 the playlist is STALE; a negative age,
				// meaning a timestamp in the future, is also stale; maxAge 0 accepts any age.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only a fresh playlist reaches AudioService, and this happens before
					// onHandleIntent checks for cancellation.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// notify the service that the playlist has loaded
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
	
			} 
			return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			// The stored string must be a PlaylistStatus constant name, which setStatus guarantees
			// by writing status.name().
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast, and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

        // Set again because the expand path calls this with EXPANDED recorded, not SAVING.
        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the given playlist for writing and sits in the shared field, but
        // onDestroy leaves it alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(Radio257257_PlaylistManager.RESULT_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so the static status readers see the new value once
				// setStatus returns.
				editor.commit();
			}
		}
	}

    /**
     * The status extra carries whichever status was set just before this call; the filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String f, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(RESULT_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (f != null) errorIntent.putExtra(EXTRA_FILENAME, f);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work without a service
     * instance and show the last recorded state.
     */
    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A running or pending load is flagged cancelled on destroy, but not while saving, so a
        // save started by the loader can finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Each branch sets a status first, so anyone polling readStatus sees work in progress
			// before it starts.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the default is one day (24 × 60 × 60 × 1000 =
				// 86,400,000 ms); createLoadIntent always sends 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
                    return;
				} 
				Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel flag overrides any loaded playlist: loadedPlaylist keeps its old value
                // and a RESULT_ERROR with CANCELLED_LOADING is sent in place of RESULT_LOADED.
                if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
				if (playlist != null) {
					if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(Radio257257_PlaylistManager.RESULT_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published to the static field before the broadcast, so
                        // receivers that call getLoadedPlaylist see it.
                        loadedPlaylist = playlist;
                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(broadcastIntent);
                	}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio257257_PlaylistManager.RESULT_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist recorded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // Expanding works only on a playlist that an earlier load, expand or
                // setLoadedPlaylist left in the static field.
                Playlist compactPlaylist = Radio257257_PlaylistManager.loadedPlaylist;
                if (compactPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
				Playlist playlist = null;
                // The id is captured now so that error broadcasts after expansion still name the
                // playlist that was expanded.
                String compactPlaylistId = compactPlaylist.id;
				// Resource ids default to 0 when the extra is absent, and each one is passed
				// straight to getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is true and the filename is not an empty
                // string.
                boolean saveAfterExpanding = !"".equals(saveToFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compactPlaylist.id);
                    return;
                } else {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before the arrays are read, so a CANCEL during
						// expand can call cancel on it.
						this.expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.folder);
						if (this.expander != null) {
					        String[] files = resources.getStringArray(filesResId);
						    String[] titles = resources.getStringArray(titlesResId);
						    String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // copy the compact playlist settings to the expander
                            this.expander.currentIndex = compactPlaylist.getCurrentIndex();
                            this.expander.shuffleMode = compactPlaylist.shuffleMode;
                            this.expander.repeatMode = compactPlaylist.repeatMode;
                            this.expander.position = compactPlaylist.position;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked after building, so a finished expansion that was
				// cancelled still ends with CANCELLED_EXPANDING and is not published.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, compactPlaylistId);
				} else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // notify the service that the playlist has expanded
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio257257_PlaylistManager.RESULT_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the compact one, so a later SAVE or
						// EXPAND works on the expanded version.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
                    // The save runs on the same worker thread right after the expanded broadcast,
                    // so its result broadcast always comes after RESULT_EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveToFile);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, compactPlaylistId);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                // Saves whatever playlist is currently in the static field; if it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, before queueing, because the worker
			// thread is busy with the request being cancelled.
			if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
                // stopSelf here leads to onDestroy, which cancels any loader or expander still
                // pending or running.
                stopSelf();
			}
		}
		// Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent;
		// there CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
