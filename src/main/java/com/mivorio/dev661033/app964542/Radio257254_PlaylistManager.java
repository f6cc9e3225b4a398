/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and keeps the
 * latest playlist in a static field shared across service instances. A LOAD intent reads a stored
 * playlist through a loader and checks its age. EXPAND builds a fuller playlist from the current
 * one plus string-array resources, and SAVE writes the current playlist to a named file. Each step
 * records a PlaylistStatus in shared preferences, which the static query methods read back, and
 * ends with a local broadcast. CANCEL is caught in onStartCommand on the calling thread, so it can
 * reach work already running on the worker.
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

public class Radio257254_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = 
          "com.mivorio.dev661033.app964542.Radio257254.PlaylistManager.";
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * The preferences file name is the action prefix without its trailing dot.
     */
    static final String SP_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static final String EXTRA_PREFIX = "com.mivorio.dev661033.app964542.PlaylistManager.extra.";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Age limit in milliseconds for a loaded playlist; zero or a negative value turns the age
     * check off in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String KEY_STATUS = "STATUS";

    static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    /**
     * Static, so it outlives each service instance: LOAD and EXPAND replace it, SAVE and EXPAND
     * read it, and other components reach it through the accessors below.
     */
    static private Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
    
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set, it stays set for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Last status set by this instance; error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so cancellation and onDestroy act on whichever of them
     * ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    
    public Radio257254_PlaylistManager() {
        super("Radio257254_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds a LOAD request with a maximum age of zero, which skips the staleness check so a
     * stored playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(Radio257254_PlaylistManager.ACTION_LOAD, null, context, Radio257254_PlaylistManager.class);
        intent.putExtra(Radio257254_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        intent.putExtra(Radio257254_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running or queued load is cancelled when the service goes away, but not while status
        // is SAVING, because saves also use this loader field and would be cut off.
        if ( status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( expander != null && (expander.isRunning() || expander.isPending()) ) 
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind the work it targets; the intent is still passed on and reaches
        // onHandleIntent, which ignores it.
        if ( intent != null ) {
            String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if ( loader != null ) 
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if ( expander != null )
                    expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
        if ( intent != null ) {
            action = intent.getAction();
            if ( ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the age limit defaults to 86,400,000 ms (1000 × 60 × 60 × 24).
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // One day
                // A null or empty name reports ERROR_LOADING without touching storage.
                if ( playlistFileName != null && !"".equals(playlistFileName) ) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAge);
                    // Cancellation wins over a result: even if a playlist came back, a set cancel
                    // flag or a cancelled loader or expander reports CANCELLED_LOADING as an
                    // error.
                    if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if ( playlist != null ) {
                        if ( playlist != null ) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before
                            // listeners are told, so a receiver calling getCurrentPlaylist sees
                            // it.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A null result without cancellation carries the status loadPlaylist left
                        // behind, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
                        // why nothing was loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if ( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist; with none loaded, it fails at
                // once with ERROR_EXPANDING and no id.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                if ( sourcePlaylist != null ) {
                    playlistId = sourcePlaylist.id;
                    // The four extras are string-array resource IDs for the file, title,
                    // description and track type columns handed to the expander.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name other than the empty string; a null
                    // name still passes here, and savePlaylist then reports ERROR_SAVING.
                    boolean saveExpandedPlaylist = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began ends the request here with
                    // CANCELLED_EXPANDING.
                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if ( sourcePlaylist != null ) {
                        Resources resources = this.getResources();
                        if ( resources != null ) {
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                            if ( this.expander != null ) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata not carried by the resource arrays is copied from the
                                // source playlist, so the expanded one keeps it.
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.author = sourcePlaylist.author;
                                expander.options = sourcePlaylist.options;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during expansion is checked before the result, so a partly
                    // built playlist is not published.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if ( expandedPlaylist != null ) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if ( expandedPlaylist != null ) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the shared current
                            // playlist, so a later SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, moves status through SAVING to
                        // SAVED or ERROR_SAVING, and sends its own broadcast.
                        if ( saveExpandedPlaylist ) 
                            savePlaylist(expandedPlaylist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // Source playlist was null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ( ACTION_SAVE.equals(action) ) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, playlistFileName);
            } else if ( ACTION_CANCEL.equals(action) ) {
                // Do nothing for this action. Cancel action is handled synchronously in onStartCommand
            }
        }
    }
    
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, a null or empty name, or an IOException falls through to the
        // ERROR_SAVING broadcast below; only a completed write returns early, after the SAVED
        // broadcast.
        if ( playlist != null && playlistFileName != null && !"".equals(playlistFileName) ) {
            setStatus(PlaylistStatus.SAVING);
            // The loader also writes playlists to storage
            loader = new Playlist.PlaylistLoader(playlist);
            if ( loader != null ) {
                try {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }
    
    /**
     * Updates the in-memory status and persists its name with a synchronous commit, so a getStatus
     * call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if ( sp != null ) {
            SharedPreferences.Editor editor = sp.edit();
            if ( editor != null ) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit(); 
            }
        }
    }
    
    /**
     * Reads the persisted status rather than any live instance, so it needs no reference to the
     * service; it returns the last value written, or UNKNOWN if none. The stored name must match a
     * PlaylistStatus constant for valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if ( sp != null && sp.contains(KEY_STATUS) ) {
            result = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads the stored status once and tests it against only the in-progress states it
     * names.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every failure path funnels through here; the current status name tells receivers which
     * failure occurred, and the file name and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) broadcast.putExtra(EXTRA_FILENAME, filename);
        if ( playlistId != null ) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the stored
     * copy is within maxAge; every other outcome returns null and leaves a status that says why.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // The clock is read before loading, so time spent reading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                long age = now - loader.timestamp;
                // A cancelled load returns null and leaves the status at LOADING. A failed load
                // returns null with the status ERROR_LOADING.
                if ( !loader.isCancelled() && !loader.hasFailed() ) {
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age
                    // 90,000,000, which is over the limit, so status becomes STALE and null is
                    // returned; a timestamp in the future gives a negative age and is also treated
                    // as stale.
                    if ( maxAge > 0 && (age < 0 || age > maxAge) ) {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the fresh playlist here, before onHandleIntent
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if ( loader.hasFailed() ) {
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
}
