package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev661033.app964542.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app964542.Playlist.PlaylistLoader;
import com.mivorio.dev661033.app964542.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND, SAVE and CANCEL actions one intent at a time on the IntentService worker
 * thread. Each step is recorded as a PlaylistStatus and each outcome is announced through
 * broadcastManager.
 */
public class Radio257291_PlaylistManager extends IntentService {
    public Radio257291_PlaylistManager() {
        // This string names the worker thread.
        super("Radio257291_PlaylistManager");
    }

    /**
     * This is static so getCurrentPlaylist and setCurrentPlaylist share one playlist across
     * service instances for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Nothing in this class clears this flag, so it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent,
     * int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if the command to cancel
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is caught here on the main thread because onHandleIntent runs queued intents
            // one at a time, so a cancel queued there would only be seen after the load or expand
            // it is meant to stop had finished.
            if ("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.action.CANCEL".equals(action)) {
                // flag that anything that is in progress has been cancelled
                cancelled = true;
                // tell the loader to stop loading
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                // tell the expander to stop expanding
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
  protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.action.LOAD".equals(action)) {
                // we are loading a playlist
                // update the status to show we are loading
                setStatus(PlaylistStatus.LOADING);
                // get the name of the file that contains the playlist
                final String filename = intent
                        .getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
                // get the maximum age to accept
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // An empty or missing filename is reported as ERROR_LOADING, and the broadcast
                // carries no FILENAME extra when it is null.
                if (filename == null || "".equals(filename)) {
                    // no filename specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist that loaded anyway
                    // is dropped and reported as CANCELLED_LOADING.
                    Intent broadcastIntent = null;
                    // check if it was cancelled
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander
                                    .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // if successfully loaded the playlist
                        if (playlist != null) {
                            // do a broadcast to tell the world that there is a
                            // playlist
                            broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers that
                            // look up PLAYLIST_ID through getCurrentPlaylist find it.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        // It is ERROR_LOADING too when the loader reports failure without throwing.
                        broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.action.EXPAND".equals(action)) {
                // we are expanding the playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // get resource ids for lists of items to create a new
                    // playlist from
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
                    // get resource ids for lists of item titles
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
                    // get resource ids for lists of item descriptions
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // get the filename
                    final String filename = intent
                            .getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test here, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    // currentPlaylist is known to be non-null inside this block.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // get resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field so a CANCEL in onStartCommand or
                            // onDestroy can reach it while addTracks runs.
                            expander = new PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.folder);
                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] types = resources
                                        .getStringArray(trackTypesResId);
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                playlist = expander.expand(files, titles,
                                        descriptions, types).build();
                            }
                        }
                    }
                    // check if it was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // mark the playlist as expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist, which only becomes current when
                        // setCurrentPlaylist runs below.
                        AudioService.onPlaylistExpanded(playlist);
                        // if we succeeded expanding the playlist
                        if (playlist != null) {
                            // do a broadcast to tell the world that there is a
                            // playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before broadcasting, so receivers see
                            // the expanded playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // if we are saving the playlist
                        if (saveAfterExpanding) {
                            // save it
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // mark the expansion as failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // mark the expansion as failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor a playlist id.
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.action.SAVE".equals(action)) {
                // we are saving a playlist
                // update the status to show we are saving
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                // get the name of the file to save the playlist to
                final String filename = intent
                        .getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
                if (playlist != null && filename != null
                        && !"".equals(filename)) {
                    savePlaylist(playlist, filename);
                } else {
                    // no playlist or no filename specified
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Load the playlist from the given file
     * 
     * @param filename the name of the file
     * @param maxAgeMillis the maximum age to accept, or 0 to accept any age
     * 
     * @return the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // try to load the playlist
        Playlist playlist = null;
        // The loader is stored in the field so onStartCommand can mark it CANCELLED mid-load.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // if they haven't cancelled it
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // if the playlist is either too old or from the future
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // the playlist file was not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save the playlist to the given file
     * 
     * @param playlist the playlist to save
     * @param filename the name of the file to save it to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a saving loader. onDestroy does not cancel it while
            // the status is SAVING, but a CANCEL in onStartCommand still marks it CANCELLED.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // do a broadcast to tell the world we saved it
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio257291_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so stopping the service does not cut off a save in
        // progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // tell the loader to stop loading
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // tell the expander to stop expanding
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Determines if the playlist is in the process of being expanded
     * 
     * @return whether the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the playlist is in the process of being loaded or
     * expanded
     * 
     * @return whether the stored status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the playlist is in the process of being saved or
     * expanded
     * 
     * @return whether the stored status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * set the status of the last playlist operation and store it
     */
    private void setStatus(PlaylistStatus status) {

        // set the status locally
        this.status = status;

        // get the preferences for status
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev661033.app964542.Radio257291.PlaylistManager", 0);
        // The status is persisted so the static isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding checks can read it from other components without a service instance.
        // commit writes it synchronously before the next step.
        if (sharedPreferences != null) {
            // create the editor
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // if we have it
            if (editor != null) {
                // set the status
                editor.putString("STATUS",
                        status.name());
                // commit it
                editor.commit();
            }
        }
    }

    /**
     * Get the status of the last playlist operation
     * 
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager",
                        0);
        // Status is stored by enum constant name, so renaming a PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException for a value stored under the old name.
        if (sharedPreferences != null
                && sharedPreferences
                        .contains("STATUS"))
            status = PlaylistStatus
                    .valueOf(sharedPreferences.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        // do a broadcast to tell the world that it failed
        broadcastIntent
                .setAction("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the current field value, so every caller runs setStatus before
        // broadcastError.
        broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Create the load intent
     * 
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(
                "com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.action.LOAD", null, context,
                Radio257291_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
        // accept a playlist of any age
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Gets the action prefix for all the commands
     * 
     * @return the action prefix for all the commands
     */
    public static String getActionPrefix() {
        // Every action string used by this service starts with this prefix.
        return "com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.";
    }
}
