/*
 * Runs playlist work for the app on a background worker thread: it loads a saved playlist from a
 * file, expands the shared playlist with tracks taken from string-array resources, and saves the
 * shared playlist back to a file. Callers start it with action intents, and results go out as
 * local broadcasts that carry the filename, playlist id and a status name. A loaded or expanded
 * playlist becomes the static shared playlist, which later Expand and Save requests read, so a
 * Load or Expand must succeed before either of those can work. Each status change is also written
 * to private SharedPreferences so other components can poll it through the static status helpers.
 * A Cancel intent acts at once on the main thread by flagging and cancelling the current loader or
 * expander.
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
 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents one at
 * a time, while onStartCommand and onDestroy run on the main thread; fields touched by both sides
 * are volatile.
 */
public class Radio257319_PlaylistManager extends IntentService {

    // Action types
    public static final String ACTION_LOAD = "com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.action.LOAD";
    /**
     * Expand needs a shared playlist already in place, set by an earlier Load or Expand; without
     * one the request ends in ERROR_EXPANDING.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.action.CANCEL";

    // Used as broadcast action
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.ERROR";

    // extra data for intents
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";

    /**
     * 1000*60*60*24 = 86,400,000 ms. Used only when a Load intent lacks the max-age extra;
     * createLoadIntent always supplies 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24; // 1 day

    /**
     * Static so it outlives this service instance. Load and Expand set it just before their
     * success broadcasts, and Expand and Save read it.
     */
    private static Playlist sharedPlaylist;
    /**
     * Only onStartCommand writes this, and only to true, so once set it also stops later Load and
     * Expand requests handled by the same instance.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status given to setStatus; broadcasts send its name as the status
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and cancelled from the main thread. A save also stores its
     * loader here, which is why onDestroy checks for SAVING first.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Get a reference to the shared Playlist object
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Get intent to load list of tracks from a file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Create new intent to load playlist from the specified file
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio257319_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, because it only applies a limit when the
        // value is above 0; files from this intent are never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }


    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Radio257319_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    public Radio257319_PlaylistManager() {
        super("Radio257319_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here rather than in the queue, so it takes effect while a long load or
        // expand is still running on the worker thread.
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
        // The intent, Cancel included, is still queued for onHandleIntent, which ignores Cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop any running processing if possible and flag as cancelled
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Process a Load action
            if (ACTION_LOAD.equals(action)) {
                // Status is persisted before any work, so isLoadingOrExpanding reports LOADING to
                // other components for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and sends an error broadcast with status
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled
                            || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        // loadPlaylist has set the status to NOT_FOUND, STALE or ERROR_LOADING.
                        // That status name goes out with the broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Process an Expand action
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Validate input
                final Playlist basePlaylist = getSharedPlaylist();
                String basePlaylistId = null;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Process the playlist
                final int filesArrayRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than "". A null filename passes this
                // test; savePlaylist then rejects it and sends an ERROR_SAVING broadcast after the
                // expansion has succeeded.
                final boolean saveAfterExpanding = !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist extraPlaylist = null;
                // Don't even try if cancelled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                else if (basePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the base playlist's id and folder. The four mode
                        // settings copied below make the expanded playlist keep the base
                        // playlist's playback behaviour.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesArrayRes);
                            final String[] titles = res.getStringArray(titlesArrayRes);
                            final String[] descriptions = res.getStringArray(descriptionsArrayRes);
                            final String[] trackTypes = res.getStringArray(trackTypesArrayRes);
                            expander.autoStart = basePlaylist.autoStart;
                            expander.autoReconnect = basePlaylist.autoReconnect;
                            expander.repeatMode = basePlaylist.repeatMode;
                            expander.shuffleMode = basePlaylist.shuffleMode;
                            extraPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // As with loading, a cancelled expander wins over any result, so a partial
                // playlist from a cancelled run is never published.
                if ((expander != null) && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
                else if (extraPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. broadcastPlaylistExpanded then replaces
                    // the shared playlist with the expanded one.
                    AudioService.onPlaylistExpanded(extraPlaylist);
                    broadcastPlaylistExpanded(extraPlaylist);
                    // Save the expanded playlist to a file if requested
                    if (saveAfterExpanding) {
                        // Runs only after the expanded broadcast has gone out, so a save failure
                        // leads to a separate error broadcast rather than undoing the expansion.
                        savePlaylist(extraPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
            // Process a Save action
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared playlist is now. If none has been loaded or expanded,
                // savePlaylist sends an ERROR_SAVING broadcast.
                savePlaylist(getSharedPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Load a playlist from a local file.
     * Only uses the file if it has not expired.
     * @param filename         the filename of the file to read
     * @param maxAgeMillisecs  the maximum age for the file to be valid; zero or less means no limit
     * @return                 the playlist loaded from the file, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // The time is taken before the load, so the age compares the start of this request
                // with the timestamp the loader read from the file.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // This local hides the field. On a loader error the status becomes ERROR_LOADING
                // and null is returned.
                boolean cancelled = loader.isCancelled() || loader.hasFailed();
                if (loader.hasFailed() && !loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!cancelled) {
                    // Example with a 1-day limit: a timestamp 2 days old gives 172,800,000 >
                    // 86,400,000, so the result is STALE and null. A timestamp later than now
                    // gives a negative age, which also counts as stale.
                    long playlistAge = now - loader.timestamp;
                    if(maxAgeMillisecs > 0l && (playlistAge < 0l || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService gets the playlist here. The shared playlist changes only later,
                    // in broadcastPlaylistLoaded, and only if the run was not cancelled.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass of it; a missing file gives NOT_FOUND and not ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Save a playlist to a local file
     * @param playlist  the Playlist to serialise to a file
     * @param filename  the filename of the file to save
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Validate data
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set status and create loader
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader with one that wraps the playlist to be written.
            loader = new Playlist.PlaylistLoader(playlist);
            // This should always be true
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // If playlist saved then broadcast this
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // The return skips the shared error path below, which is reached only by
                    // invalid input or a failed write.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Either the playlist or filename were not valid
        // or there was an exception when saving to the file
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcast info that a playlist was loaded successfully from a file
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before the broadcast is sent, so a receiver that
            // calls getSharedPlaylist gets the new playlist.
            setSharedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast an update after failing to load a playlist from a file
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast info after successfully expanding the shared playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setSharedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast an error
     */
    private void broadcastError(String filename, String basePlaylistId) {
        // Sent for every failure and cancellation. The status extra shows which one it was, and
        // the filename and playlist id extras are added only when they are not null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (basePlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so the new status is stored before the
     * next step. This keeps readStatus in step with the field, since the worker thread goes on to
     * broadcast or read it right after.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences.Editor prefsEditor;
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "com.mivorio.dev661033.app964542.Radio257319.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Same string as the SharedPreferences file name used below, with a trailing dot added.
     */
    public static String getKeyPrefix() {
        return "com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN if no status has been stored yet. Stored values come only from status.name()
     * in setStatus, so valueOf maps them back to the same constants.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.mivorio.dev661033.app964542.Radio257319.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the persisted status, so they work from any component without a reference
     * to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

}
