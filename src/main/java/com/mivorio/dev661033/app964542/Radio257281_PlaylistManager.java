/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result through local broadcasts. Each request moves the status through states
 * such as LOADING, FRESH, EXPANDED or ERROR_SAVING with setStatus, which keeps it in a field and
 * in shared preferences so that readStatus and the is* helpers can query it from other components.
 * The static lastPlaylist links the requests: a successful load or expand stores its result there,
 * and expand uses it as the base while save writes it out. Cancel requests are handled at once in
 * onStartCommand on the main thread, which sets flags and cancels the loader or expander that the
 * worker thread checks.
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

public class Radio257281_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; it is replaced only by a successful load or
     * expand, or by setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    /**
     * Private, so outside callers start a load only through createLoadIntent; the other actions
     * are package-visible.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_AUDIO_ERROR =
        "com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
        "com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Carried by requests and, when a name is known, by the loaded, not-loaded, saved and error
     * broadcasts.
     */
    private static final String EXTRA_FILENAME =
        "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = 
        "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
        "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds PlaylistStatus.name(), so receivers can rebuild the value with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS =
        "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
    /**
     * Zero or negative turns the staleness check off; a load intent without this extra gets a
     * limit of one day (86400000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = 
        "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status is kept here under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257281.PlaylistManager";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, which the framework calls before any onHandleIntent, so every broadcast
     * below has a manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 makes the load accept the file whatever its timestamp; the one-day default
     * applies only to load intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257281_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio257281_PlaylistManager() {
        super("Radio257281_PlaylistManager");
    }

    /**
     * Returns null when loading is cancelled, fails, finds a stale file or throws. On a cancel the
     * status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeInMs) {
        Playlist playlist = null;

        // Kept in a field so a cancel arriving in onStartCommand or onDestroy can reach the loader
        // while load() is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long nowMs = System.currentTimeMillis(), ageInMs;
                // Blocks on the worker thread; a cancel or failure shows up as loader state rather
                // than as an exception.
                loader.load(this, filePath);
                // A cancelled load returns null without a new status, and onHandleIntent then
                // reports it as CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // With a positive maximum age, files that are too old or dated in the future are stale
                ageInMs = nowMs - loader.timestamp;
                // Example: with maxAgeInMs 86400000 and a file stamped 90000000 ms ago, ageInMs
                // exceeds the limit, so the status becomes STALE and null is returned.
                if (maxAgeInMs > 0 && (ageInMs < 0 || ageInMs > maxAgeInMs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent updates lastPlaylist
                    // and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success returns early, so the error status and broadcast at the end run only for a null
     * playlist, a null or empty name, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !("".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field; onDestroy leaves it untouched while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            Intent intent;
            try {
                loader.save(this, fileName);
                // SAVED is written before the broadcast, so a receiver that calls readStatus
                // already sees it.
                setStatus(PlaylistStatus.SAVED);

                intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }

        // Must come before broadcastError, which copies the current status into the broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName;
        Playlist playlist;
        String action;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null name gives an error broadcast with no file name extra, since
                // broadcastError skips null; an empty name is still included.
                if (fileName != null && !("".equals(fileName))) {
                    playlist = loadPlaylist(fileName, maxAgeInMs);

                    // Checked before the null test, because loadPlaylist also returns null when
                    // cancelled.
                    if (cancelled
                        || (loader != null && loader.isCancelled()) 
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Updated only on success, so a failed or stale load leaves the previous
                        // playlist in place for later EXPAND and SAVE requests.
                        lastPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        // Only the id is broadcast; receivers get the object itself from
                        // getLastPlaylist.
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String basePlaylistId, newPlaylistId, newPlaylistFileName;
                boolean saveAfterExpanding = false;
                Playlist baseplaylist = lastPlaylist,
                    newPlaylist = null;
                Resources resources;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;

                // With no base playlist there is no id or file name to report, so the error
                // broadcast carries only the status.
                if (baseplaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null);
                } else {
                    basePlaylistId = baseplaylist.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    newPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);

                    // A null name passes this test, so the save flag is still read; savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    if (!("".equals(newPlaylistFileName))) {
                        saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, 
                            false);
                    }

                    // Catches a cancel that came before expansion began; a cancel during expansion
                    // is caught afterwards through expander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseplaylist.id);
                        return;
                    } else if (baseplaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // expand() runs.
                            expander = new Playlist.PlaylistExpander(baseplaylist.id, baseplaylist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the base playlist's properties
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = baseplaylist.description;
                                currentExpander.author = baseplaylist.author;
                                currentExpander.category = baseplaylist.category;
                                currentExpander.imageUrl = baseplaylist.imageUrl;
                                // If getResources() returns null, newPlaylist stays null and the
                                // request ends as ERROR_EXPANDING below.
                                newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    newPlaylistId = newPlaylist == null 
                        ? null 
                        : newPlaylist.id;

                    // Cancellation takes priority over any playlist the expander may still have
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, newPlaylistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no lastPlaylist, savePlaylist sets ERROR_SAVING and broadcasts an error.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status can be read through readStatus as soon as
     * this returns; the blocking write happens on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName) {
        broadcastError(fileName, null);
    }

    /**
     * Each extra is added only when non-null; the status is whatever setStatus last stored.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_AUDIO_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save that is still writing is
        // not marked cancelled; otherwise a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Lets other code supply the base for a later EXPAND or SAVE without loading a file.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * UNKNOWN when the key is absent; PlaylistStatus.valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * The action and broadcast strings begin with this prefix; the extra keys do not.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        String action;
        // A cancel request acts at once instead of waiting in the work queue
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never cleared, so it holds for the rest of this service instance.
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

        // The cancel intent is still queued, and onHandleIntent later passes it to an empty
        // branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receivers of the loaded or expanded broadcast fetch the playlist object here.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
}
