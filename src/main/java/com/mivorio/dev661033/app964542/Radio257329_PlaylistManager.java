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
 * PlaylistManager
 * A service for loading, expanding and saving a playlist in a background thread.
 */
public class Radio257329_PlaylistManager extends IntentService {

    /**
     * the PlaylistManager's current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * a playlist that is shared, possibly across multiple activities
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read and
     * cancel it on the main thread. The same field holds the loader used for saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Action names are built from getPrefix(), but the extra keys use
     * "com.mivorio.dev661033.app964542.PlaylistManager." without "Radio257329", so every key must
     * be copied exactly.
     */
    private static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";

    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";

    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";

    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";

    /**
     * constructor.
     */
    public Radio257329_PlaylistManager() {
        super("Radio257329_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist from a file.
     *
     * @param context      the context in which the intent is created.
     * @param filename     the name of the file containing the serialized playlist that is to be loaded.
     * @return                  the intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Zero disables the age check in loadPlaylist. Leaving the extra out instead gives the
        // 24-hour default in onHandleIntent.
        final long noExpiry = 0L; // milliseconds

        final Intent intent = new Intent(Radio257329_PlaylistManager.ACTION_LOAD, null, context, Radio257329_PlaylistManager.class);

        final String prefix = "com.mivorio.dev661033.app964542.PlaylistManager.";

        intent.putExtra(prefix + "extra.FILENAME",
                filename);

        intent.putExtra(prefix + "extra.MAX_AGE_MILLISECS", noExpiry);
        return intent;
    }

    /**
     * Performs the actual loading of the playlist.
     *
     * @param filename          the name of the file containing the serialized playlist that is to be loaded.
     * @param maxAgeMillisecs   the maximum allowable age (in milliseconds) of the playlist being loaded.
     *                          If the playlist's age is older, the status is set to STALE and null is returned.
     *                          If maxAgeMillisecs is zero, there is no limit to the age.
     * @return                  the deserialized Playlist object.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        final Playlist playlist;
        playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                // A cancelled load falls through and returns null without changing status;
                // onHandleIntent then reports CANCELLED_LOADING. A failed load also returns null
                // and sets ERROR_LOADING.
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        // loaded successfully
                        final long fileAgeMillisecs = now - playlistLoader.timestamp;
                        // Example: with maxAgeMillisecs 86,400,000 (24 h), a file modified
                        // 90,000,000 ms before now is STALE. A negative age, meaning lastModified
                        // is after now, also counts as STALE when a limit is set.
                        if (maxAgeMillisecs > 0 &&
                                (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                            /*
                             * file is older than allowed
                             */
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                        final Playlist result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                        return result;
                    } else {
                        // loader failed
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                /*
                 * file was not found
                 */
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                /*
                 * some other IO error occurred
                 */
                e.printStackTrace();
                // The status is set after the trace is printed; the caller reads it when sending
                // PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the shared preferences key prefix. This prefix is used for the
     * actions and broadcasts of this service.
     *
     * @return  the prefix string.
     */
    static public String getPrefix() {
        return "com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.";
    }

    /**
     * Sets the playlist that is shared across multiple activities.
     *
     * @param playlist  the shared Playlist.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Performs the actual saving of a playlist.
     *
     * @param playlist      the playlist that is to be saved.
     * @param filename      the name of the file in which the playlist is to be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input never reaches the loader. The error broadcast omits the filename
        // extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any loading loader. While status is SAVING, onDestroy leaves this loader
        // running.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                // Sent only when save returned without an IOException.
                intent.setAction("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the PlaylistManager's status.
     *
     * @param status    the status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError reads status.name().
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev661033.app964542.Radio257329.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit() blocks until written, which is acceptable because every caller runs on
                // the worker thread. The persisted value lets the static readers below see the
                // last status without a service instance.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message.
     *
     * @param filename          the associated filename (optional, may be null).
     * @param playlistId        the associated playlist ID (optional, may be null).
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Callers must call setStatus before this so the broadcast carries the right status.
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the shared playlist object.
     *
     * @return  the playlist that is shared across activities using this service.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Tests if the playlist manager is currently expanding a playlist.
     *
     * @param context   the context in which the test is performed.
     * @return          true if the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, so it reports whatever status was last committed, even if the
        // service is no longer running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests if the playlist manager is currently loading or expanding a playlist.
     *
     * @param context   the context in which the test is performed.
     * @return          true if the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests if the playlist manager is currently saving or expanding a playlist.
     *
     * @param context   the context in which the test is performed.
     * @return          true if the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads this service's current status from the shared preferences.
     *
     * @param context   the context in which the test is performed.
     * @return          one of the PlaylistStatus values
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final String prefsName = "com.mivorio.dev661033.app964542.Radio257329.PlaylistManager";
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The stored name must match a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException otherwise, so renaming constants affects values already
                // saved.
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * Prepares the playlist manager service for operation.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate always runs before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cleans up when the playlist manager service is being destroyed.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            /*
             * the loader may be cancelled, but not while saving
             */
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        /*
         * cancel the playlist expander if it is still active
         */
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions.
     *
     * @param intent    the intent used to access this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so isLoadingOrExpanding is true from the start of every
                // load request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the default is 24 * 3600 * 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 3600 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // A cancel request, or a cancelled loader or expander, wins over any loaded
                // result.
                boolean cancelledLoading = cancelled;
                if (playlistLoader != null && playlistLoader.isCancelled()) {
                    cancelledLoading = true;
                }
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    cancelledLoading = true;
                }
                if (cancelledLoading) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent intent1 = new Intent();
                        intent1.setAction("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getSharedPlaylist see the new one.
                        sharedPlaylist = playlist;
                        intent1.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                        intent1.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                    return;
                }
                // The STATUS extra tells receivers why the load failed, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent intent2 = new Intent();
                intent2.setAction("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
                intent2.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent2);
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the null check, so isExpanding is true even when expansion fails
                // immediately.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four resource IDs must be supplied. A missing extra yields 0, and
                    // getStringArray(0) throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra(
                            "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test; savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveFilename))
                            && intent.getBooleanExtra(
                            "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this intent was handled skips expansion
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.folder);
                                if (playlistExpander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.album = playlist.album;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = playlistExpander.expand(
                                            files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread during expand(), so this
                    // check comes before the result is used.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent intent1 = new Intent();
                            intent1.setAction("com.mivorio.dev661033.app964542.Radio257329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is swapped for the expanded one before receivers
                            // are notified.
                            sharedPlaylist = expandedPlaylist;
                            intent1.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                        // When saving follows, the status moves from EXPANDED to SAVING and then
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Expansion needs a shared playlist, either loaded first or set with
                // setSharedPlaylist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist, so onDestroy leaves the loader alone
                // from this point on.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio257329_PlaylistManager.sharedPlaylist, filename);
            } else {
                // The cancel intent is still queued by super.onStartCommand and ends up here,
                // where it does nothing.
                if (ACTION_CANCEL.equals(action)) {
                    // cancelling is handled in onStartCommand
                }
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before they are queued.
     *
     * @param intent        the intent to be executed by the service.
     * @param flags         the start command's flags.
     * @param startId       the start command's ID.
     * @return              the result code.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while earlier
        // work is still in onHandleIntent.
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
                // onDestroy repeats the cancellation. IntentService drops intents still queued
                // once it is destroyed.
                this.stopSelf();
            }
        }
        // The cancel intent is also passed on, so IntentService queues it like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
