/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request sets a PlaylistStatus that is kept
 * in a field and also committed to a private SharedPreferences file, so the static status queries
 * can read it from other components. A load reads a file through PlaylistLoader and stores the
 * result in the static currentPlaylist. An expand builds a new playlist from that one plus four
 * string-array resources and can chain into a save. A cancel request is acted on in onStartCommand
 * on the main thread, which marks the running loader or expander cancelled before the worker
 * checks them.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev661033.app964542.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app964542.Playlist.PlaylistLoader;
import com.mivorio.dev661033.app964542.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257279_PlaylistManager extends IntentService {
    // Constants
    private static final String ACTION_PREFIX_                  = "com.mivorio.dev661033.app964542.Radio257279.PlaylistManager.";
    private static final String EXTRA_PREFIX_                   = "com.mivorio.dev661033.app964542.PlaylistManager.extra.";
    /**
     * Action and broadcast names are all built on ACTION_PREFIX_, which getActionPrefix returns to
     * other classes.
     */
    private static final String LOAD_ACTION_                    = ACTION_PREFIX_ + "action.LOAD";
    private static final String EXPAND_ACTION_                  = ACTION_PREFIX_ + "action.EXPAND";
    private static final String SAVE_ACTION_                    = ACTION_PREFIX_ + "action.SAVE";
    private static final String CANCEL_ACTION_                  = ACTION_PREFIX_ + "action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST_      = ACTION_PREFIX_ + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_  = ACTION_PREFIX_ + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_    = ACTION_PREFIX_ + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_       = ACTION_PREFIX_ + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST_       = ACTION_PREFIX_ + "broadcast.ERROR";

    /**
     * FILENAME_EXTRA_ is read from requests and also echoed in outgoing broadcasts, while
     * STATUS_EXTRA_ and PLAYLIST_ID_EXTRA_ appear only in broadcasts.
     */
    private static final String FILENAME_EXTRA_                 = EXTRA_PREFIX_ + "FILENAME";
    private static final String PLAYLIST_ID_EXTRA_              = EXTRA_PREFIX_ + "PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA_        = EXTRA_PREFIX_ + "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA_             = EXTRA_PREFIX_ + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA_            = EXTRA_PREFIX_ + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA_      = EXTRA_PREFIX_ + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA_       = EXTRA_PREFIX_ + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA_     = EXTRA_PREFIX_ + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA_                   = EXTRA_PREFIX_ + "STATUS";

    /**
     * The status is stored under STATUS_PREF_ in this preferences file, so it outlives the service
     * instance and getStatus can read it without one.
     */
    private static final String PREF_FILE_                      = "com.mivorio.dev661033.app964542.Radio257279.PlaylistManager";
    private static final String STATUS_PREF_                    = "STATUS";

    /**
     * Used only when a load intent carries no max-age extra; createLoadIntent always puts 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS_        = DateUtils.DAY_IN_MILLIS;

    // Members
    private volatile PlaylistStatus         status              = PlaylistStatus.UNKNOWN;
    /**
     * Static, so every instance of the service in the process shares it and it survives stopSelf;
     * successful loads and expands replace it, and setCurrentPlaylist lets other classes set it.
     */
    private static Playlist                 currentPlaylist     = null;

    /**
     * These are written on the worker thread and read on the main thread by onStartCommand and
     * onDestroy, hence volatile; each load or save replaces loader and each expand replaces
     * expander.
     */
    private volatile PlaylistLoader         loader;
    private volatile PlaylistExpander       expander;
    /**
     * Set only by a cancel request in onStartCommand; load checks it after loading finishes and
     * expand checks it before it starts.
     */
    private volatile boolean                cancelled;
    private LocalBroadcastManager           broadcastManager;

    public Radio257279_PlaylistManager() {
        super(Radio257279_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request aimed at this service; the max age of 0 makes loadPlaylist skip the
     * staleness check and accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION_, null, context, Radio257279_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA_, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA_, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null. On null the committed status says why (NOT_FOUND, STALE
     * or ERROR_LOADING), except on cancel, where the status is left as it was and the caller sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        loader = new PlaylistLoader();
        if (loader != null) {
            Playlist result = null;
            try {
                // Captured before the load, so the playlist's age is measured from when the
                // request started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // onStartCommand can cancel the loader from the main thread while open runs. Stop
                // here and return null; a failure without a cancel sets ERROR_LOADING first.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // Example: with the default one-day limit, a file stamped 25 hours before now has
                // an age above 86,400,000 ms and is STALE. A timestamp later than now gives a
                // negative age and is also STALE. A max age of 0 or less skips both checks.
                long playlistAgeMilliseconds = now - loader.timestamp;
                if (maxAgeMilliseconds > 0 && (playlistAgeMilliseconds < 0 || playlistAgeMilliseconds > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                // Only reached for a file within its age limit; AudioService hears about the
                // playlist after FRESH is committed.
                result = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Reads the committed status from preferences and gives UNKNOWN when nothing has been stored;
     * a stored name that is not a PlaylistStatus constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREF_FILE_, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREF_)) {
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX_;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader that wraps the playlist. A null playlist, a null or empty
     * filename, or an IOException each end in ERROR_SAVING plus an error broadcast carrying the
     * filename; success sets SAVED and sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_BROADCAST_);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA_, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and commits synchronously, so by the time a broadcast goes out the static
     * status queries already return the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences   preferences = getSharedPreferences(PREF_FILE_, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name, which tells receivers whether the request
     * was cancelled or failed and in which phase; the filename and playlist id are added only when
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST_);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA_, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA_, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA_, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any component with a
     * ContextWrapper even while no service instance is running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app process; onCreate runs before any onHandleIntent,
        // so the manager exists for every request.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a save in progress is not marked
        // cancelled; any other running or pending loader or expander is cancelled when the service
        // is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = LoaderState.CANCELLED;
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
            final String action = intent.getAction();
            if (LOAD_ACTION_.equals(action)) {
                // LOADING is committed first, so the status queries see it for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA_);

                final long maxAgeMilliseconds = intent.getLongExtra(
                        MAX_AGE_MILLISECS_EXTRA_,
                        DEFAULT_MAX_AGE_MILLISECS_);

                // An absent or empty filename fails at once with ERROR_LOADING and makes no load
                // attempt.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // This cancel check runs after loading finishes. A cancel that arrived during
                    // the load turns even a successful result into CANCELLED_LOADING, and
                    // currentPlaylist is then left unchanged.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED_BROADCAST_);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(FILENAME_EXTRA_, filename);
                                broadcast.putExtra(PLAYLIST_ID_EXTRA_, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The status sent here is whatever loadPlaylist committed, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(STATUS_EXTRA_, status.name());
                            broadcast.putExtra(FILENAME_EXTRA_, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION_.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the static currentPlaylist, so a load or
                // setCurrentPlaylist must come first; with none, the request fails with
                // ERROR_EXPANDING and no playlist id.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // The four resource ids default to 0 when missing, so the caller must pass
                    // valid string-array resources; they are read in this order as tracks, titles,
                    // descriptions and track types.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA_, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA_);
                    // Saving after expansion needs the flag and a filename other than the empty
                    // string; a null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request reached the worker stops it here,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);
                            if (expander != null) {
                                final String[] tracks = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The descriptive fields are copied from the unexpanded playlist,
                                // so the expanded one keeps them.
                                expander.description = unexpandedPlaylist.description;
                                expander.imageUrl     = unexpandedPlaylist.imageUrl;
                                expander.author      = unexpandedPlaylist.author;
                                expander.link        = unexpandedPlaylist.link;
                                expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion is detected after the build returns and wins over
                    // any playlist it produced, which is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // The steps run in this order: status EXPANDED, then AudioService,
                            // then currentPlaylist is replaced and the expanded broadcast is sent,
                            // then the optional save runs, whose own SAVING and SAVED or
                            // ERROR_SAVING status replaces EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(PLAYLIST_ID_EXTRA_, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION_.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA_));
            } else if (CANCEL_ACTION_.equals(action)) {
                // Cancellation has already been handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request instead of waiting its turn.
        if (intent != null && CANCEL_ACTION_.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels anything still running except
            // a loader during a save.
            stopSelf();
        }
        // The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
