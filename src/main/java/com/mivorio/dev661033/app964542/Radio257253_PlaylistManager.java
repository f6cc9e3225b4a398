/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * through local broadcasts. IntentService hands intents to onHandleIntent one at a time on a
 * worker thread. That method either calls loadPlaylist, expands the current playlist, or calls
 * savePlaylist. Every step records a PlaylistStatus through setStatus, both in a field and in
 * shared preferences, so static helpers such as getStatus can answer from any component. The
 * loaded or expanded playlist is kept in a static field that the broadcast methods set just before
 * sending. A cancel intent is intercepted in onStartCommand on the main thread rather than waiting
 * in the queue.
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

public class Radio257253_PlaylistManager extends IntentService {

    public Radio257253_PlaylistManager() {
        // IntentService uses this name for the worker thread it creates.
        super("Radio257253_PlaylistManager");
    }

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. savePlaylist replaces it with a loader that wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared, so once it is set, every later load or expand
     * handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value setStatus last wrote to preferences; onDestroy reads it, and the
     * not-loaded and error broadcasts copy its name into STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist callers;
     * an expand request reads it as its starting playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any playlist that loads
     * without failing is accepted; an intent without this extra falls back to one day.
     */
    static Intent createLoadIntent(final Context context, final String fileToLoad) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Radio257253_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileToLoad);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value rather than the field, so it works without a service instance and
     * reflects the last status written even after the service has stopped. With no stored entry it
     * gives UNKNOWN, and a stored name that matches no constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast method runs; all of them send through this local
        // manager, so only receivers in this app process see the results.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left alone here and
        // a save in progress is not marked cancelled; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // This runs on the main thread, so a cancel takes effect at once instead of waiting
            // behind the intent the worker is busy with. The intent still goes to super, which
            // queues it for onHandleIntent, where it is ignored.
            final String action = intent.getAction();
            if (CANCEL_PROCESSING_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // loader or expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileToLoad = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra, the age limit is one day; createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, MILLIS_IN_A_DAY);
                if ((fileToLoad != null) && (!"".equals(fileToLoad))) {
                    final Playlist newPlaylist = loadPlaylist(fileToLoad, maxAgeMillis);
                    // Checked after loadPlaylist returns because a cancel can arrive from the main
                    // thread during the load. A run cancelled after the playlist was produced
                    // still reports CANCELLED_LOADING.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) &&
                            ((expander == null) || (!expander.isCancelled()))) {
                        if (newPlaylist != null) {
                            broadcastPlaylistLoadedIntent(fileToLoad, newPlaylist);
                        } else {
                            // Status then holds the reason loadPlaylist recorded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, and the broadcast carries its name.
                            broadcastPlaylistNotLoadedIntent(fileToLoad);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileToLoad, null);
                    }
                } else {
                    // A missing or empty filename skips loading altogether.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileToLoad, null);
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // Expansion starts from the static current playlist, so a load or an earlier
                // expand must have set it. With none, the run ends in ERROR_EXPANDING with neither
                // filename nor id.
                Playlist initialPlaylist = getCurrentPlaylist();
                Playlist newPlaylist = null;
                String playlistID = null;
                if (initialPlaylist != null) {
                    playlistID = initialPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing and is passed
                    // straight to getStringArray.
                    int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String fileToSave = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test too; savePlaylist then rejects it and
                    // reports ERROR_SAVING after the expansion has been broadcast.
                    if ((!"".equals(fileToSave)) &&
                            (intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false))) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    } else if (initialPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a cancel from the main thread can reach it
                            // while expand runs. The metadata below is copied from the initial
                            // playlist so that the built playlist keeps it.
                            expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.author = initialPlaylist.author;
                                expander.imageUrl = initialPlaylist.imageUrl;
                                expander.description = initialPlaylist.description;
                                expander.link = initialPlaylist.link;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked before the result, so an expansion cancelled midway reports
                    // CANCELLED_EXPANDING whatever expand returned.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and the broadcast method also
                        // replaces the current playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            broadcastPlaylistExpandedIntent(newPlaylist);
                        }
                        // Saving runs inside the same worker call and moves status through SAVING
                        // to SAVED or ERROR_SAVING, so EXPANDED is not the final status when a
                        // save was requested.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileToSave = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileToSave);
            } else if (CANCEL_PROCESSING_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only on the path that sets FRESH; every other outcome returns null and
     * leaves the reason in status.
     */
    private Playlist loadPlaylist(final String fileToLoad, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent loading does not count toward the playlist's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileToLoad);
                // If the loader was cancelled, status stays LOADING and null is returned; if it
                // failed, status becomes ERROR_LOADING and null is returned.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    // Example: with the one-day default of 86,400,000 ms and a timestamp two days
                    // old, age is 172,800,000, which exceeds the limit, so status becomes STALE
                    // and null is returned.
                    final long age = now - loader.timestamp;
                    // a positive max age rejects playlists that are older or dated in the future
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent decides
                        // whether to report it as loaded or as cancelled.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is its
                // subclass, which gives a missing file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String fileToSave) {
        // Any path that does not return after a successful save falls through to ERROR_SAVING,
        // including a null playlist, a null or empty filename and a failed write.
        if ((playlist != null) && (fileToSave != null) && (!"".equals(fileToSave))) {
            setStatus(PlaylistStatus.SAVING);
            // Because status is SAVING while this loader sits in the field, onDestroy will not
            // cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileToSave);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSavedIntent(fileToSave);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileToSave, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated first for this instance. commit writes synchronously, so a
        // getStatus call from elsewhere right afterwards sees the new value.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    private void broadcastPlaylistLoadedIntent(final String fileToLoad, final Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers that call getCurrentPlaylist get the new playlist.
            setCurrentPlaylist(newPlaylist);
            playlistLoadedIntent.putExtra(FILENAME_EXTRA, fileToLoad);
            playlistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
            broadcastManager.sendBroadcast(playlistLoadedIntent);
        }
    }

    private void broadcastPlaylistExpandedIntent(final Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(newPlaylist);
            playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
            broadcastManager.sendBroadcast(playlistExpandedIntent);
        }
    }

    private void broadcastPlaylistSavedIntent(final String savedFileName) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(FILENAME_EXTRA, savedFileName);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void broadcastPlaylistNotLoadedIntent(final String notLoadedFilename) {
        Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
        playlistNotLoadedIntent.putExtra(STATUS_EXTRA, status.name());
        playlistNotLoadedIntent.putExtra(FILENAME_EXTRA, notLoadedFilename);
        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    }

    private void broadcastError(final String filename, final String playlistID) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(BROADCAST_ERROR_ACTION);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status always goes out, but filename and id are added only when known, so receivers
        // must allow either to be absent.
        playlistErrorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            playlistErrorIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistID != null) {
            playlistErrorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
        }
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    /**
     * Preferences file that holds the single STATUS key written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257253.PlaylistManager";

    private static final String FILENAME_EXTRA = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";

    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";

    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS_EXTRA = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";

    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Request actions are private, so only code in this class can build intents for them; the
     * broadcast actions below are public so receivers can filter on them.
     */
    private static final String LOAD_PLAYLIST_ACTION = getActionPrefix() + "action.LOAD";

    private static final String EXPAND_PLAYLIST_ACTION = getActionPrefix() + "action.EXPAND";

    private static final String SAVE_PLAYLIST_ACTION = getActionPrefix() + "action.SAVE";

    private static final String CANCEL_PROCESSING_ACTION = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";

    /**
     * The product, 86,400,000, fits in an int, so the int multiplication does not overflow before
     * it is widened to long.
     */
    private static final long MILLIS_IN_A_DAY = 1000 * 60 * 60 * 24;

    /**
     * The static initializers above call this; that works because it returns a literal rather than
     * reading another static field.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app964542.Radio257253.PlaylistManager.";
    }

}
