/*
 * Runs playlist load, save and expand requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A load reads the file through loadPlaylist,
 * checks its age and, on success, passes the playlist to AudioService and then broadcastLoaded,
 * which makes it the static current playlist. An expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, makes it current and may then save
 * it through savePlaylist. Progress is recorded by setStatus both in a volatile field and in
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers. A
 * cancel intent is caught in onStartCommand on the main thread, which flags the running loader or
 * expander so the busy handler sees it.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app964542.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app964542.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists asynchronously.
 */
public class Radio257321_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate; every broadcast from this service goes through it, so only receivers
     * registered with LocalBroadcastManager in this app process get them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
     * volatile; broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader for the latest load or save; it is replaced on each one and is read by
     * onStartCommand and onDestroy on the main thread to cancel it.
     */
    private volatile PlaylistLoader loader;
    /**
     * Static, so it outlives a single service instance; it is set by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist, and it is the playlist that SAVE writes and EXPAND
     * starts from.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only while an expand runs, so that a cancel or onDestroy can reach it mid-expand.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel intent on the main thread and checked by the worker after a load and before
     * an expand; this class never clears it.
     */
    private volatile boolean cancelled;

    public Radio257321_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio257321_PlaylistManager");
    }

    /**
     * Shared prefix for the action and broadcast names; the extra keys below spell out a different
     * prefix of their own, so receivers must use these exact strings.
     */
    public static String getPrefix() {
        return "com.mivorio.dev661033.app964542.Radio257321.PlaylistManager.";
    }

    /**
     * Actions that onHandleIntent dispatches on; CANCEL is also checked in onStartCommand.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Receivers filter on these action names; each broadcast also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Creates an intent that makes this service load the playlist with the given filename,
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257321_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, because any ageLimit <= 0 is
        // accepted; an intent without this extra gets the 24-hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued for the worker, so a
        // cancel takes effect while an earlier request is still running.
        if(intent != null) {
            String action = intent.getAction();
            // stop as soon as possible, even if other pending actions remain in the queue
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The state field is set directly; loadPlaylist and onHandleIntent read it back
                // through isCancelled.
                if(loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null) expander.cancel();
                stopSelf();
            }
        }
        // A cancel intent is still queued here, but onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to run so the file write can complete, while a pending or
        // running expander is always cancelled.
        if(status != PlaylistStatus.SAVING) { // let it finish
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded first so that isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 * 3600 * 1000 = 86,400,000 ms, one day.
                final long ageLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
                // A null filename leaves EXTRA_FILENAME out of the error broadcast, whereas "" is
                // sent as is.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, ageLimit);
                // Cancellation is checked only after the blocking load returns: by the service
                // flag, by the loader's state, or by the expander's state if one is left over from
                // an earlier expand.
                if(!cancelled && ((loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled()))) {
                    if(p != null) {
                        broadcastLoaded(p, filename);
                    }
                    else {
                        // status still holds the reason loadPlaylist recorded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, and receivers get it in EXTRA_STATUS.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // This overrides any status loadPlaylist recorded, so receivers see
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save source is the static current playlist; savePlaylist turns a null
                // playlist or filename into ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each id must name a string-array resource, because Resources.getStringArray
                // throws Resources.NotFoundException for one that does not, including the default
                // 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the extra set to true and a filename other than ""; a null filename still
                // passes here, so savePlaylist then records ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point skips the expand entirely.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if(playlist != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // Stored in the field before expand runs so that onStartCommand or
                        // onDestroy can cancel it part-way through; the playlist's description,
                        // album, author and image URL are carried over below.
                        expander = new PlaylistExpander(playlist.id, playlist.folder);
                        if(expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descr = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.album = playlist.album;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = expander.expand(files, titles, descr, trackTypes).build();
                        }
                    }
                }

                // Checked before using the result, so that a cancel during expand reports
                // CANCELLED_EXPANDING instead of the built playlist.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist; broadcastExpanded then makes it
                    // current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null) {
                        broadcastExpanded(expandedPlaylist);
                    }

                    // The save runs after the expanded broadcast, so listeners see EXPANDED first;
                    // status then moves to SAVING and then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename; anything else, or an IOException from
     * save, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so the loader from an earlier load is no longer the one
            // that a cancel reaches.
            loader = new PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here keeps a successful save off the error path below; exceptions
                    // other than IOException propagate out of the handler.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastExpanded(Playlist p) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
        currentPlaylist = p;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastLoaded(Playlist p, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, for the same reason as in broadcastExpanded.
        currentPlaylist = p;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough; every null return has a status
     * recorded, except a cancelled load, which the caller marks.
     */
    private Playlist loadPlaylist(String filename, long ageLimit) {
        try {
            loader = new PlaylistLoader();
            if(loader != null) {
                // Taken before the blocking load, so the time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);    // blocking call

                // A failed load records ERROR_LOADING; a cancelled one is marked by the caller.
                if(loader.isCancelled() || loader.hasFailed()) {
                    if(loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                else {
                    long age = now - loader.timestamp;
                    // For example, with a limit of 86,400,000 ms a file stamped 90,000,000 ms ago
                    // is STALE; a timestamp in the future gives a negative age, which is also
                    // stale unless the limit is <= 0.
                    if(ageLimit <= 0L || (age >= 0L && age <= ageLimit)) {
                        Playlist p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(p);
                        return p;
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Also persisted so that readStatus works from any Context, even after this service has
     * stopped; a status left at EXPANDING or LOADING stays stored until the next change.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences manifestPrefs = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager",
                Context.MODE_PRIVATE);
        if(manifestPrefs != null) {
            SharedPreferences.Editor prefEditor = manifestPrefs.edit();
            if(prefEditor != null) {
                prefEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the stored value is in place before any
                // broadcast that follows.
                prefEditor.commit();
            }
        }
    }

    /**
     * Lets other classes choose the playlist that later SAVE and EXPAND intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name is not a constant of the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences manifestPrefs = context.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257321.PlaylistManager",
                Context.MODE_PRIVATE);
        if(manifestPrefs != null && manifestPrefs.contains("STATUS")) {
            String s = manifestPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * These helpers read the persisted status, not the service field, so they need no bound
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
    }

}
