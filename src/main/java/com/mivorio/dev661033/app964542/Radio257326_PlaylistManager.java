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
 * {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results as local broadcasts.
 */

public class Radio257326_PlaylistManager extends IntentService {
    
    // internal keys used when saving/reading shared preferences
    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev661033.app964542.Radio257326.PlaylistManager";
            
    private static final String STATUS_PREFERENCE_KEY = "STATUS";
    
    /** name of intent action to be broadcast after playlist has been saved */
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** name of intent action to be broadcast after playlist has been loaded */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** name of intent action to be broadcast after playlist has not been loaded */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** name of intent action to be broadcast after playlist has been expanded */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** name of intent action to be broadcast if an error occurred while saving, loading or expanding a playlist */
    public static final String ACTION_ERROR = "com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.broadcast.ERROR";

    /** Name of intent action to start loading a playlist from a file */
    private static final String ACTION_LOAD = "com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.action.LOAD";

    /** Name of intent action to expand the last playlist */
    private static final String ACTION_EXPAND = "com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.action.EXPAND";

    /** Name of intent action to save the last playlist */
    private static final String ACTION_SAVE = "com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.action.SAVE";
    
    /** Name of intent action to cancel any activity of the playlist manager*/
    private static final String ACTION_CANCEL = "com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.action.CANCEL";
    
    /** name of intent extra for the filename to save or load */
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
    /** name of intent extra for the max age of a stored playlist in milliseconds */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** name of intent extra for the resource ID of the string array containing the files of a list of tracks to expand */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
    /** name of intent extra for the resource ID of the string array containing titles of a list of tracks to expand */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
    /** name of intent extra for the resource ID of the string array containing descriptions of a list of tracks to expand */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** name of intent extra for the resource ID of the string array containing track types of a list of tracks to expand */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** name of intent extra to store the ID of a playlist */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
    /** name of intent extra to initiate the save of the expanded playlist */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** name of intent extra to store the playlist manager status */
    public static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";

    /** default maximum age of a stored playlist, in milliseconds */
    private static final int LOADED_PLAYLIST_CACHE_TIMEOUT_MS = 24 * 60 * 60 * 1000;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * Every change also goes to shared preferences through setStatus, so other components can read
     * it with readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read by the worker thread. It is never reset,
     * so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager; // will be initialized in onCreate
    /**
     * Static, so it outlives a single service instance. ACTION_EXPAND and ACTION_SAVE work on
     * whatever playlist was stored here last.
     */
    private static Playlist lastPlaylist; // last loaded or expanded playlist
    /**
     * Volatile because onStartCommand and onDestroy cancel the current loader from the main thread
     * while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an intent that makes the playlist manager load a playlist from an application storage file.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component, so the intent is delivered only to this service.
        Intent startIntent = new Intent(ACTION_LOAD, null, context,
                Radio257326_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, filename);
        // load the stored playlist regardless of its age
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return startIntent;
    }

    /**
     * Loads the playlist from an application storage file unless it is stale.
     * 
     * @param filename
     * @param maxAgeMillis the maximum age in milliseconds the stored playlist may have before it is regarded as stale, or 0 to accept any age
     * @return the loaded playlist or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // Taken before the load starts, so time spent loading does not count toward the
                // playlist's age.
                long start = System.currentTimeMillis();
                fileStore.load(this, filename);
                // A failed load is recorded as ERROR_LOADING. The caller sees null and decides
                // between the cancelled and not-loaded outcomes.
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    if (fileStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } 

                // Age is measured from the file's last modification. For example, start 90,000,000
                // and lastModified 10,000,000 give an age of 80,000,000 ms, which is fresh under
                // the 86,400,000 ms default. A negative age, meaning the file time is after start,
                // counts as stale whenever a limit is set.
                long age = start - fileStore.timestamp;
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = fileStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent sends
                // ACTION_PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status of the playlist manager
     * @param context the current context
     * @return the status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet. A stored status is returned as it is,
        // even one written by an earlier run that never finished.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME, MODE_PRIVATE); 
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFERENCE_KEY)) {
                // The stored string must be the name of a PlaylistStatus constant, because valueOf
                // throws for any other text. Renaming a constant breaks reading a previously
                // stored status.
                result = PlaylistStatus.valueOf(
                        prefs.getString(STATUS_PREFERENCE_KEY,
                                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Matches the start of the action names declared above.
     */
    public static String getPrefix() {
        return "com.mivorio.dev661033.app964542.Radio257326.PlaylistManager.";
    }

    /**
     * Sets the playlist that later ACTION_EXPAND and ACTION_SAVE requests operate on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Saves the playlist to an application storage file replacing an existing file of that name.
     * 
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Nothing is written for a null playlist or a null or empty filename. The request is
        // reported as ERROR_SAVING instead.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
       setStatus(PlaylistStatus.SAVING);
       // Kept in the field so that onDestroy can see it. onDestroy leaves it running while the
       // status is SAVING.
       fileStore = new Playlist.PlaylistLoader(playlist);
       if (fileStore == null) {
            return;
        }
       try {
           fileStore.save(this, filename);
           // SAVED is committed before the broadcast goes out, so a receiver that calls readStatus
           // already sees the final state.
           setStatus(PlaylistStatus.SAVED);
           // send broadcast message
           Intent broadcastIntent = new Intent();
           broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
           broadcastIntent.putExtra(EXTRA_FILENAME, filename);
           broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
           e.printStackTrace();
           setStatus(PlaylistStatus.ERROR_SAVING);
           broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCES_NAME,
                MODE_PRIVATE); 
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREFERENCE_KEY, newStatus.name());
                // commit writes synchronously, so the new status is readable through readStatus as
                // soon as this returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers must call setStatus before calling
     * this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets a reference to the last loaded or expanded playlist.
     * @return the last loaded or expanded playlist or null if not set before
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns true if the playlist manager is expanding a playlist
     * @param context the current context
     * @return true if the playlist manager is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is loading or expanding a playlist
     * @param context the current context
     * @return true if the playlist manager is loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is saving or expanding a playlist.
     * Saving a playlist can happen as part of expanding a playlist.
     * @param context the current context
     * @return true if the playlist manager is saving or expanding a playlist
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    public Radio257326_PlaylistManager() {
        // The name given here is used for the worker thread.
        super("Radio257326_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All results are sent through this local manager, so they reach only receivers inside
        // this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
       // The loader is not cancelled during a save, so the file write is allowed to finish. The
       // expander is always cancelled.
       if (status != PlaylistStatus.SAVING) {
           if (fileStore != null) {
               if (fileStore.isPending() || fileStore.isRunning()) {
                   fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
               }
           }
       }
       if (expander != null) {
           if (expander.isPending() || expander.isRunning()) {
               expander.cancel();
           }
       }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     * @param intent the action to carry out on the playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents over one at a time on a single worker thread, so the actions
        // never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename  = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is missing. createLoadIntent
                // always sets it to 0.
                final long maxAgeMillis  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        LOADED_PLAYLIST_CACHE_TIMEOUT_MS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes priority over the result. A playlist that finished loading is
                // still discarded and reported as CANCELLED_LOADING.
                if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (newPlaylist != null) {
                    
                    if (newPlaylist != null ) {
                        // send broadcast message
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers can fetch the playlist through
                        // getLastPlaylist.
                        lastPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                        // send broadcast message
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why the load failed, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                } // if newPlaylist != null
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                String filename = null;
                Resources resources = null;
                String playlistId = null;
                Playlist newPlaylist = null;
                // Works on a snapshot, so a setLastPlaylist call during the expansion does not
                // change the base playlist.
                Playlist basePlaylist = lastPlaylist;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // All four array resource IDs must be valid. A missing extra defaults to 0,
                    // and getStringArray throws Resources.NotFoundException for that ID.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. When the save flag is set, savePlaylist
                    // then reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null && (resources = getResources()) != null) {
                        // The expanded playlist keeps the base playlist's id and name. The
                        // remaining metadata is copied below.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            expander.link = basePlaylist.link;
                            expander.description = basePlaylist.description;
                            expander.title = basePlaylist.title;
                            expander.copyright = basePlaylist.copyright;
                            newPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    } 
                    // A cancel that arrives during the expansion overrides its result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null ) {
                            // send broadcast message
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers see the expanded
                            // playlist through getLastPlaylist.
                            lastPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs only after the expanded broadcast has been sent. The
                        // status then moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } // if newPlaylist != null
                } else {
                    // No playlist has been loaded or set yet. playlistId is still null, so the
                    // error broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } // if basePlaylist != null
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When lastPlaylist is null, savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect even
        // while the worker is busy with another intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // let loader and/or expander stop its work
                cancelled = true;  
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // don't wait for other commands - terminate this service
                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }


}
