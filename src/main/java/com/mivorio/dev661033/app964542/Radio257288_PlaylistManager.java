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
 * Loads, expands and saves playlists in a background thread
 */
public class Radio257288_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives each service instance. It is replaced only by a successful
     * load or expand, or by setCurrentPlaylist, and it is the base for the next EXPAND or SAVE.
     */
    private static Playlist sPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Never reset, so once a CANCEL arrives it stays true for the rest of this instance's life.
     */
    private volatile boolean mCancelled;

    /**
     * Written on the worker thread and cancelled from the main thread. Volatile so the cancel
     * reaches the loader or expander that is actually current.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;

    public Radio257288_PlaylistManager() {
        super("Radio257288_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel has to act here on the main thread. onHandleIntent takes intents one at a time,
        // so it would only see a CANCEL after the load or expand had already finished.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled = true;
            if (mPlaylistLoader != null) {
                mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (mPlaylistExpander != null) {
                mPlaylistExpander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued by the superclass and reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING. Only pending or running loads are
        // cancelled on destroy.
        if ((mStatus != PlaylistStatus.SAVING) && (mPlaylistLoader != null) && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
            mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((mPlaylistExpander != null) && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
            mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Set the status; saves it to the shared preferences so it can be read later
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so the in-memory status is right even when preferences are
        // unavailable.
        mStatus = status;
        SharedPreferences prefs = getSharedPreferences(getPrefix(), Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) {
            return;
        }
        edit.putString(PREF_STATUS, status.name());
        // commit() writes synchronously, so readStatus sees the new value once this returns. This
        // runs only on the worker thread.
        edit.commit();
    }

    /**
     * Broadcast an ERROR message LOCALLY
     * @param filename Name of the playlist file
     * @param playlistId The Id of the playlist
     */
    private void broadcastError(String filename, String playlistId) {
        // Create an intent to broadcast the error and the current status
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(MESSAGE_ACTION_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get whatever status is current, so setStatus must be called before this.
        notifyIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mLocalBroadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Save playlist in a background thread and broadcast errors and success status messages
     * @param playlist The playlist to save
     * @param filename The name of the file to save
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty or null filename fails without setting SAVING or touching
        // any file.
        if ((playlist == null) || (filename == null) || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onDestroy sees it and leaves it running while the status is SAVING.
        mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
        if (mPlaylistLoader == null) {
            return;
        }
        try {
            mPlaylistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Create an intent to broadcast the playlist has been saved
            Intent notifyIntent = new Intent();
            notifyIntent.setAction(MESSAGE_ACTION_PLAYLIST_SAVED);
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
            mLocalBroadcastManager.sendBroadcast(notifyIntent);
            return;
        }
        catch (IOException e) {
            // Any IOException falls through to ERROR_SAVING below. Only success returns early.
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always sets 0,
                // which turns the age check off.
                final long loadIfOlderThanMilliSecs = intent.getLongExtra(LOAD_IF_OLDER_THAN_MILLISECS, MILLISECS_PER_DAY);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylistFile(filename, loadIfOlderThanMilliSecs);
                // Checked after loading, so a cancel that arrived mid-load discards the result. By
                // then AudioService has already received the playlist.
                if (mCancelled || ((mPlaylistLoader != null) && mPlaylistLoader.isCancelled()) || ((mPlaylistExpander != null) && mPlaylistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // Create an intent to broadcast the loaded playlist, so listeners can use it now
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(MESSAGE_ACTION_PLAYLIST_LOADED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before notifyIntent is handed on, so a receiver calling
                        // getCurrentPlaylist gets this playlist.
                        sPlaylist = playlist;
                        notifyIntent.putExtra(EXTRA_FILENAME, filename);
                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mLocalBroadcastManager.sendBroadcast(notifyIntent);
                    }
                    return;
                }
                else {
                    // Create an intent to broadcast the playlist was not loaded
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(MESSAGE_ACTION_PLAYLIST_NOT_LOADED);
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It is
                    // ERROR_LOADING when the loader reported failure after open().
                    notifyIntent.putExtra(EXTRA_STATUS, mStatus.name());
                    notifyIntent.putExtra(EXTRA_FILENAME, filename);
                    mLocalBroadcastManager.sendBroadcast(notifyIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist using the track arrays from the resources
                Playlist basePlaylist = sPlaylist;
                Playlist expandedPlaylist = null;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = basePlaylist.id;
                // A missing extra gives id 0, and getStringArray throws
                // Resources.NotFoundException for it.
                final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check. savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                else if (basePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        mPlaylistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
                        if (mPlaylistExpander != null) {
                            String[] files = res.getStringArray(filesRes);
                            String[] titles = res.getStringArray(titlesRes);
                            String[] descriptions = res.getStringArray(descriptionsRes);
                            String[] types = res.getStringArray(trackTypesRes);
                            // Metadata is copied from the base. Only the tracks come from the
                            // resource arrays.
                            mPlaylistExpander.version = basePlaylist.version;
                            mPlaylistExpander.description = basePlaylist.description;
                            mPlaylistExpander.author = basePlaylist.author;
                            mPlaylistExpander.imageUrl = basePlaylist.imageUrl;

                            expandedPlaylist = mPlaylistExpander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel from onStartCommand or onDestroy during addTracks ends as
                // CANCELLED_EXPANDING, even if a playlist was built.
                if ((mPlaylistExpander != null) && mPlaylistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist here.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Create an intent to broadcast the expanded playlist, so listeners can use it now
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(MESSAGE_ACTION_PLAYLIST_EXPANDED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before notifyIntent is handed on, so getCurrentPlaylist returns
                        // the expanded playlist.
                        sPlaylist = expandedPlaylist;
                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        mLocalBroadcastManager.sendBroadcast(notifyIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread after EXPANDED and moves the status on to
                        // SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sPlaylist holds now. If nothing has been loaded, the result is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand in order to also cancel any ongoing loads or expands
            }
        }
    }

    /**
     * Load a playlist from a file in the background thread
     * @param filename Name of the file to read
     * @param loadIfOlderThanMilliSecs If positive, a playlist saved longer ago than this many milliseconds
     *                                 (or with a save time in the future) is reported as stale and not loaded
     * @return The playlist, if loaded, otherwise null
     */
    private Playlist loadPlaylistFile(String filename, long loadIfOlderThanMilliSecs) {
        // Replaces any earlier loader, including one left from a save, so a cancel now targets
        // this load.
        mPlaylistLoader = new Playlist.PlaylistLoader();
        if (mPlaylistLoader == null) {
            return null;
        }
        try {
            // Taken before open(), so time spent opening does not add to the file's age.
            long now = System.currentTimeMillis();
            mPlaylistLoader.load(this, filename);
            if (mPlaylistLoader.isCancelled() || mPlaylistLoader.hasFailed()) {
                if (mPlaylistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // With a one-day limit (86,400,000 ms), a file saved 90,000,000 ms ago is STALE. A
            // savedTime later than now gives a negative age, which is also STALE.
            long ageOfFile = now - mPlaylistLoader.timestamp;
            if ((loadIfOlderThanMilliSecs > 0) && ((ageOfFile < 0) || (ageOfFile > loadIfOlderThanMilliSecs))) {
                // The saved playlist is too old, so report it as stale
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            Playlist playlist = mPlaylistLoader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // Hand the loaded playlist to the audio service
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        }
        catch (FileNotFoundException e) {
            // Must be caught before IOException because it is a subclass. A missing file becomes
            // NOT_FOUND and is not logged.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Read the status which was saved to SharedPreferences earlier
     * @param context A context wrapper to read the preferences with
     * @return The status saved earlier, or UNKNOWN if none was saved
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Check to see if there is a status saved via SharedPreferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getPrefix(), Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * See if the status is set to loading or expanding
     * @param context A context wrapper to read the preferences with
     * @return true if the status is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Reads the persisted status. If the process died mid-load, this can still report LOADING
        // from that earlier run.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * See if the status is set to saving or expanding
     * @param context A context wrapper to read the preferences with
     * @return true if the status is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * See if the status is set to expanding
     * @param context A context wrapper to read the preferences with
     * @return true if the status is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the current audio stream playlist
     * @return sPlaylist, may be null if not yet loaded
     */
    static Playlist getCurrentPlaylist() {
        return sPlaylist;
    }

    /**
     * Set the current audio stream playlist
     * @param playlist set sPlaylist to playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio257288_PlaylistManager.sPlaylist = playlist;
    }

    static final String LOAD_IF_OLDER_THAN_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long MILLISECS_PER_DAY = 86400000L;

    static final String PREF_STATUS = "STATUS";

    // Extras of the intents
    static final String EXTRAS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRAS + "FILENAME";
    static final String EXTRA_STATUS = EXTRAS + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRAS + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRAS + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRAS + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS + "SAVE_AFTER_EXPANDING";

    // Actions of the local broadcasts
    static final String MESSAGES = "com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.broadcast.";
    static final String MESSAGE_ACTION_ERROR = MESSAGES + "ERROR";
    static final String MESSAGE_ACTION_PLAYLIST_LOADED = MESSAGES + "PLAYLIST_LOADED";
    static final String MESSAGE_ACTION_PLAYLIST_NOT_LOADED = MESSAGES + "PLAYLIST_NOT_LOADED";
    static final String MESSAGE_ACTION_PLAYLIST_EXPANDED = MESSAGES + "PLAYLIST_EXPANDED";
    static final String MESSAGE_ACTION_PLAYLIST_SAVED = MESSAGES + "PLAYLIST_SAVED";

    static final String ACTIONS = "com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.action.";
    static final String ACTION_LOAD = ACTIONS + "LOAD";
    static final String ACTION_EXPAND = ACTIONS + "EXPAND";
    static final String ACTION_SAVE = ACTIONS + "SAVE";
    static final String ACTION_CANCEL = ACTIONS + "CANCEL";

    public static String getPrefix() {
        // Also used as the SharedPreferences file name, so changing it loses the saved status.
        return "com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.";
    }

    /**
     * Create an intent to load a playlist file and then broadcast that it has been loaded
     * @param context The context to create the intent with
     * @param fileName Name of the playlist file
     * @return The intent to use when starting
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Radio257288_PlaylistManager.ACTION_LOAD, null, context, Radio257288_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 disables the age check, so a saved file of any age is loaded.
        intent.putExtra(LOAD_IF_OLDER_THAN_MILLISECS, 0L);
        return intent;
    }
}
