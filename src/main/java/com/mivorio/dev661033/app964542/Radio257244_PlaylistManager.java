/*
 * Runs playlist work as queued intent commands on a single background worker thread. A load reads
 * a saved playlist and checks its age. An expand builds a full playlist from four string-array
 * resources. A save writes the shared current playlist to a file. The static currentPlaylist links
 * these steps, because expand and save both work on whatever the last load, expand or
 * setCurrentPlaylist left there. Each step records its status through setStatus in a volatile
 * field and in shared preferences, where getStatus reads it. Results go out as local broadcasts,
 * and cancel intents are caught on the main thread in onStartCommand, which flags the loader, the
 * expander and the cancelled field that the worker checks.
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
 * Loads, expands and saves playlists in the background. The current status
 * is kept in shared preferences and results are sent as local broadcasts.
 */
public class Radio257244_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is what the EXPAND and SAVE actions act
     * on; it is replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; this
     * class only ever sets it to true, so it stays set for the rest of the instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last value given to setStatus; onDestroy reads it so that a loader busy saving
     * is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Holds the loader for a load or for a save, whichever ran last; volatile so the main thread
     * sees the instance the worker created when it cancels.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is writing, so it is left to finish; otherwise a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Cancel an in-process load but not a save.
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel an in-process expand.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev661033.app964542.Radio257244.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
            // Defaults to one day (86,400,000 ms) when the extra is absent; createLoadIntent sets
            // it to 0, which turns the age check in loadPlaylist off.
            final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked only after the blocking load returns, and any of the three
            // flags turns the result into CANCELLED_LOADING even if a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                // The load was cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                // If playlist was successfully loaded, broadcast
                // this so that other components know about it.
                if (loadedPlaylist != null) {
                    final Intent bc = new Intent();
                    bc.setAction("com.mivorio.dev661033.app964542.Radio257244.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast is sent, so a receiver
                    // that calls getCurrentPlaylist sees the new one.
                    currentPlaylist = loadedPlaylist;
                    bc.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                    bc.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(bc);
                }
            } else {
                // A null result covers stale, missing and failed loads; the STATUS extra, such as
                // STALE or NOT_FOUND, tells receivers which one it was.
                final Intent bc = new Intent();
                bc.setAction("com.mivorio.dev661033.app964542.Radio257244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                bc.addCategory(Intent.CATEGORY_DEFAULT);
                bc.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
                bc.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(bc);
            }
        } else if ("com.mivorio.dev661033.app964542.Radio257244.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so the rest of this branch uses one object even if
            // currentPlaylist is replaced meanwhile.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String currentPlaylistId = playlist.id;
            Playlist expandedPlaylist = null;
            // Each of the four ids must name a string array resource; an absent extra gives 0.
            final int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int filesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
            // A save after the expand needs the SAVE_AFTER_EXPANDING extra and is dropped for an
            // empty filename; a null filename passes here but savePlaylist then ends in
            // ERROR_SAVING.
            final boolean saveIt = "".equals(filename) ? false :
                    intent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander is stored in the field before expand runs, so onStartCommand or
                    // onDestroy can cancel it while it works.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    if (expander != null) {
                        final String [] audioObjectsRaw = resources.getStringArray(filesResId);
                        final String [] audioTitles = resources.getStringArray(titlesResId);
                        final String [] audioDescriptions = resources.getStringArray(descriptionsResId);
                        final String [] audioTrackTypes = resources.getStringArray(trackTypesResId);
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.album = playlist.album;
                        expander.category = playlist.category;
                        expandedPlaylist = expander.expand(audioObjectsRaw, audioTitles,
                                audioDescriptions, audioTrackTypes).build();
                    }
                }
            }
            // Checked after expand returns; the id reported is the one taken before the expand
            // started.
            if (expander != null && expander.isCancelled()) {
                // The expand was cancelled.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then the shared playlist is replaced and the
                // broadcast is sent, and the optional save runs last.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent bc = new Intent();
                    bc.setAction("com.mivorio.dev661033.app964542.Radio257244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    bc.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(bc);
                }
                // savePlaylist reuses the loader field and sets SAVING, then SAVED or
                // ERROR_SAVING, overwriting EXPANDED.
                if (saveIt) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if ("com.mivorio.dev661033.app964542.Radio257244.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is current at this moment; a null playlist or an empty
            // filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if ("com.mivorio.dev661033.app964542.Radio257244.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Handles cancel intents right away, before they are queued for the
     * worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, not the worker, so it can flag a load or expand
            // already in progress; stopSelf then ends the service, and onDestroy cancels again.
            if ("com.mivorio.dev661033.app964542.Radio257244.PlaylistManager.action.CANCEL".equals(action)) {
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

    public Radio257244_PlaylistManager() {
        super("Radio257244_PlaylistManager");
    }

    /**
     * With a max age of 0, a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257244.PlaylistManager.action.LOAD", null, context,
                    Radio257244_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file. Returns null if it could not
     * be loaded or is older than maxAgeMillisecs (when that is positive).
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // An early return yields null; a failed load sets ERROR_LOADING, a cancelled one
                // leaves the status as set by the caller.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long autosave_ts = loader.timestamp;
                final long playlistAge = now - autosave_ts;
                // With a positive limit, a timestamp in the future (negative age) or past the
                // limit counts as stale; for a limit of 86,400,000 and an age of 90,000,000 the
                // result is STALE and null.
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only this path yields a playlist and the status FRESH, and AudioService hears of
                // it before onHandleIntent broadcasts.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fe) {
                // A missing file is reported as NOT_FOUND, kept apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the field; because the status is SAVING, onDestroy
            // leaves this one running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent bc = new Intent();
                bc.setAction("com.mivorio.dev661033.app964542.Radio257244.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bc.addCategory(Intent.CATEGORY_DEFAULT);
                bc.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(bc);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Static methods for querying preferences used for storing
    // the current status of this PlaylistManager.

    private void setStatus(final PlaylistStatus status) {
        // The field is written first for onDestroy and broadcastError; the preferences are then
        // committed synchronously so that getStatus in other components reads the new value.
        this.status = status; // save for use during onDestroy
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257244.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status, so callers set the error status before calling; the
     * filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String currentPlaylistId) {
        final Intent bc = new Intent();
        bc.setAction("com.mivorio.dev661033.app964542.Radio257244.PlaylistManager.broadcast.ERROR");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bc.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
        }
        if (currentPlaylistId != null) {
            bc.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
        }
        broadcastManager.sendBroadcast(bc);
    }

    static PlaylistStatus getStatus(ContextWrapper cw) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257244.PlaylistManager", Context.MODE_PRIVATE);
        if (settings == null) {
            return defaultStatus;
        }
        // A stored name must match a PlaylistStatus constant, because valueOf throws
        // IllegalArgumentException otherwise; with no STATUS key the result is UNKNOWN.
        return (!settings.contains("STATUS")) ? defaultStatus :
                PlaylistStatus.valueOf(
                        settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Shared start of this service's action and broadcast names; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app964542.Radio257244.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the status persisted by setStatus, so they report the last step reached
     * even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
