/*
 * Runs playlist load, expand and save jobs from intents, one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each job moves through PlaylistStatus
 * values that setStatus keeps in a field and also writes to SharedPreferences, so the static
 * helpers can read the last status from any ContextWrapper. Loaded and expanded playlists go into
 * the static currentPlaylist, which EXPAND and SAVE then read, so EXPAND and SAVE need a prior
 * LOAD or setCurrentPlaylist. A CANCEL intent is handled in onStartCommand on the main thread and
 * reaches the running job through the volatile cancelled, loader and expander fields.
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

public class Radio257252_PlaylistManager extends IntentService {

    /**
     * Action strings carry the extra Radio257252 segment but extra keys do not, so senders must
     * use these constants rather than rebuilding the strings.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257252.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app964542.PlaylistManager.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist, and a load intent
     * without this extra gets the one-day default.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * The preferences file holds one key, PREF_NAME_STATUS, whose value is a PlaylistStatus name
     * written by setStatus.
     */
    private static final String PREF_NAME = "com.mivorio.dev661033.app964542.Radio257252.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";
    /**
     * Static, so it outlives any single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist;

    public Radio257252_PlaylistManager() {
        super("Radio257252_PlaylistManager");
    }

    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * which is why it is volatile.
     */
    private volatile boolean cancelled;

    /**
     * Kept as fields so onStartCommand and onDestroy can cancel the job that is currently running
     * on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager localBroadcast;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Puts a max age of 0 in the intent, so a playlist loaded this way is never rejected as STALE.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio257252_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancelled or failed. The status is set for all but a cancel, so callers can tell why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the age is measured from the start of the
                // load and not from its end.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With the default 86400000 ms, a file stamped 90000000 ms before now gives an
                    // age past the limit and returns STALE; a stamp later than now gives a
                    // negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent stores it
                    // in currentPlaylist and sends BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it returns the last recorded
     * state even when no service instance is alive, and UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_NAME_STATUS)) {
            // valueOf needs the stored string to be an exact PlaylistStatus name, which holds as
            // long as only setStatus writes this key.
            status = PlaylistStatus.valueOf(sp.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends at ERROR_SAVING with an error broadcast and
     * skips the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The playlist goes into a new loader that does the file write, and the loader field is
        // replaced, so a cancel during the save targets this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent saved = new Intent();
            saved.setAction(BROADCAST_PLAYLIST_SAVED);
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra(EXTRA_FILENAME, filename);
            localBroadcast.sendBroadcast(saved);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw IOException, because the success path returns after its
        // broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call that follows sees the new value at once;
     * every status change goes through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREF_NAME_STATUS, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status, so callers must call setStatus with the
     * failure reason before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress is left to finish, while
        // any running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOAD sets LOADING before it checks the filename, so isLoadingOrExpanding reports
            // true while the job runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // A cancel takes priority over the result: even a playlist that did load is
                // dropped and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loadedPlaylist;
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    localBroadcast.sendBroadcast(loaded);
                } else {
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
                    // loadPlaylist, and receivers can read it from EXTRA_STATUS.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    localBroadcast.sendBroadcast(notLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so that a setCurrentPlaylist call during the job does not
                // change which playlist is expanded.
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    String playlistId = pl.id;
                    // All four array resource ids must be supplied, since the default 0 is not a
                    // resource id and getStringArray would then throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not empty, so it passes this test: with
                    // SAVE_AFTER_EXPANDING true, savePlaylist is still called and ends at
                    // ERROR_SAVING.
                    boolean shouldSave = !"".equals(savedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started is reported with the id of
                    // the current playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Carries the current index, shuffle, repeat and position over to
                                // the expander, so the expanded playlist keeps its playback place.
                                expander.currentIndex = pl.getCurrentIndex();
                                expander.shuffleMode = pl.shuffleMode;
                                expander.repeatMode = pl.repeatMode;
                                expander.position = pl.position;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand wins over a result, in the same way as for LOAD.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcast.sendBroadcast(expanded);
                        }
                        // Saving runs after the EXPANDED broadcast and changes the status again,
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, savedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when there is no current playlist; the error broadcast then has
                // neither a playlist id nor a filename.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A save with no current playlist, or with no filename, ends at ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can reach a job that is
        // already running on the worker thread; the CANCEL intent is still passed on to super and
        // does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the loader or expander again if it is
            // still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
