/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. Each step is
 * recorded as a PlaylistStatus in private SharedPreferences, which other components can poll
 * through readStatus and the isX helpers, and results go out as local broadcasts. LOAD reads a
 * file through Playlist.PlaylistLoader, checks its timestamp against a maximum age, and on success
 * stores the playlist in the static currentPlaylist. EXPAND needs currentPlaylist to be set first,
 * by a load or by setCurrentPlaylist; it builds a new playlist from four string-array resources
 * and can then save it. CANCEL is handled on the main thread, where it flags the running loader or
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Helper methods are provided for creating intents for the actions to perform.
 *
 * @see android.app.IntentService
 */
public class Radio257282_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance while the process lives. It is replaced only
     * after a successful load or expansion, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set on the main thread by a CANCEL intent and never cleared in this class, so any later LOAD
     * or EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread. savePlaylist also reuses it for saving.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Radio257282_PlaylistManager() {
        super("Radio257282_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so it must exist before onHandleIntent runs;
        // IntentService calls onCreate before it hands any intent to the worker.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader holds a save, so it is left running rather than marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so a cancel reaches a
        // loader or expander that the worker is still running. The CANCEL intent is still queued
        // and reaches onHandleIntent, where it matches no action and does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that starts this service to perform action LOAD for the given file.
     *
     * @see IntentService
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257282_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would use a 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Reads the status written by setStatus and returns UNKNOWN when none has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusSettings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusSettings != null && statusSettings.contains(STATUS)) {
            status = PlaylistStatus.valueOf(statusSettings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app964542.Radio257282.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a playlist only if loading succeeds and the file is young enough. Otherwise it
     * returns null, with the status set to ERROR_LOADING, STALE or NOT_FOUND; a cancel leaves the
     * status unchanged. The new loader is stored in the field so onStartCommand and onDestroy can
     * cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel leaves the status as it is, and null is returned.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;
                    // Example: with the 24-hour default of 86,400,000 ms, a timestamp 90,000,000
                    // ms old gives STALE. A timestamp in the future gives a negative age, which is
                    // also STALE unless maxAgeMillisecs is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status becomes SAVING before the loader field is replaced, which is what stops onDestroy
     * from cancelling the save.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent =
                            new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_SAVED);
                    localIntent.addCategory(CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    // PLAYLIST_SAVED carries only the filename, not a playlist id.
                    broadcastManager.sendBroadcast(localIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the stored preference together. commit writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusSettings != null) {
            SharedPreferences.Editor editor = statusSettings.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent =
                new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * @param intent The Intent supplied to {@link android.content.Context#startService}.
     *               This may be null if the service is being restarted after its
     *               process has gone away, and it had previously returned anything
     *               except {@link #START_STICKY_COMPATIBILITY}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, which a restart can deliver, is skipped.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; newLoadIntent sets it
                // to 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 3600 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading and takes priority over any result, so
                    // a playlist loaded while a cancel arrived is dropped. The expander check
                    // looks at one left from an earlier expansion in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent =
                                    new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a failed or stale load
                            // keeps the previous playlist.
                            Radio257282_PlaylistManager.currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent =
                                new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Copying the static field into a local keeps one playlist in use for the whole
                // expansion, even if setCurrentPlaylist runs on another thread meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String currentPlaylistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent; the caller has to
                    // supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this empty-string test. If the save flag is set,
                    // savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started ends the intent here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                            if (expander != null) {
                                final String[] fileUrls = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The metadata is copied from the source playlist onto this local
                                // reference before expand, so build sees it.
                                final Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.author = sourcePlaylist.author;
                                currentExpander.imageUrl = sourcePlaylist.imageUrl;
                                currentExpander.description = sourcePlaylist.description;
                                currentExpander.copyright = sourcePlaylist.copyright;
                                playlist = currentExpander.expand(fileUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand discards the playlist that was built and reports it
                    // with the source playlist's id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        // Order: the status becomes EXPANDED, AudioService is notified,
                        // currentPlaylist is replaced and broadcast, and only then the optional
                        // save runs, so SAVED follows EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent =
                                    new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(CATEGORY_DEFAULT);
                            Radio257282_PlaylistManager.currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE uses whatever currentPlaylist holds now; if it is null, savePlaylist
                // overwrites this SAVING status with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Plain unsynchronized access to the static field that the worker thread also writes.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static final String PACKAGE_NAME = "com.mivorio.dev661033.app964542.Radio257282";
    static final String EXTRA_PREFIX = "com.mivorio.dev661033.app964542";
    /**
     * The preferences file name shared by setStatus and readStatus.
     */
    static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
    static final String STATUS = "STATUS";

    /**
     * Command actions and broadcast actions use separate prefixes, so an intent that starts the
     * service never matches a result broadcast.
     */
    static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.action.";
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    static final String BROADCAST_ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";
    static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Extras are built on EXTRA_PREFIX, which lacks the Radio257282 segment used by the action
     * names.
     */
    static final String EXTRA_PREFIX_ = EXTRA_PREFIX + ".PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX_ + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_ + "extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_ + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_ + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_ + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_ + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_ + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_ + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX_ + "extra.STATUS";

    /**
     * Every broadcast adds this category. IntentFilter matching requires each category in an
     * intent to appear in the filter, so receivers must list it.
     */
    static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
}
