/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the expand branch or savePlaylist. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static helpers can read progress from
 * any context. The resulting playlist is kept in a static field shared with other components, and
 * a loaded or expanded playlist is also handed to AudioService. A cancel intent is acted on in
 * onStartCommand, outside the queue, by flagging the running loader or expander and stopping the
 * service.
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

public class Radio257328_PlaylistManager
        extends IntentService {

    private static final String TAG = "Radio257328_PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257328.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app964542.PlaylistManager.extra.";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;

    /**
     * Preferences file holding only the name of the last status, under PREF_NAME_STATUS; other
     * components read it back through getStatus.
     */
    private static final String PREF_NAME = "com.mivorio.dev661033.app964542.Radio257328.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * These actions go through LocalBroadcastManager, so only receivers in this app's process get
     * them; the saved action is built inline in broadcastPlaylistSaved from the same prefix.
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives the service instance. The loaded and expanded broadcast helpers set
     * it, and expand and save read it as their source.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Set by a cancel intent on the main thread and read on the worker thread, hence volatile.
     * Nothing clears it, so later load or expand intents handled by this same instance report
     * cancellation.
     */
    private volatile boolean cancelled;

    /**
     * savePlaylist reuses the loader field for writing. onStartCommand and onDestroy reach into
     * both fields from the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last status written to preferences. broadcastError and
     * broadcastPlaylistNotLoaded copy its name into the intent, so it must be set before they are
     * called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio257328_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    /**
     * Writes both the field and the preferences. commit() is synchronous, so a getStatus call made
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus value) {


        status = value;

        SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_NAME_STATUS, value.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored text matches
     * no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_NAME_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * EXPANDING counts here and also in isSaving, so with status EXPANDING isLoading, isExpanding
     * and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written and is left to finish; in any
        // other status a pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Cancel loading
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel expanding
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // LOAD fails at once with ERROR_LOADING when the filename is null or empty. Otherwise
            // the result is broadcast as loaded or not loaded, unless a cancel was seen, which
            // gives CANCELLED_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A cancel may arrive through onStartCommand while loadPlaylist runs, so the
                    // service flag and both workers are checked. A stale or missing file yields
                    // null, and the not-loaded broadcast carries that status.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled()))
                            && ((expander == null) || (!expander.isCancelled()))) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the current one's id, folder and metadata plus
                // four string-array resources named by the intent extras; a missing extra reads as
                // resource id 0.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistId = sourcePlaylist.id;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. For example, with no filename and the flag
                    // true, savePlaylist is still called and then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // A cancel that has already come in skips building the expander and reading
                    // the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                            if (expander != null) {
                                String[] filePathnames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = sourcePlaylist.author;
                                expander.link = sourcePlaylist.link;
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                playlist = expander.expand(filePathnames, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Cancellation wins over a built playlist. Otherwise a non-null playlist goes
                    // to AudioService, becomes current through the broadcast helper, and only then
                    // is saved if that was asked, so an expanded broadcast goes out even when the
                    // save later fails.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist, playlist.id);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; if none is set, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * worker that is busy with an earlier intent. The cancel intent is still queued by
     * super.onStartCommand and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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

    /**
     * Returns the playlist only when the loader ends without cancel or failure and the file is
     * young enough. Every other path returns null after setting NOT_FOUND, STALE or ERROR_LOADING,
     * or leaves LOADING in place on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader l = loader;
        if (l != null) {
            try {
                // Taken before the load, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();

                l.load(this, filename);
                if ((!l.isCancelled()) && (!l.hasFailed())) {
                    long age = now - l.timestamp;
                    // A max age of 0 or less accepts any age, as createLoadIntent asks. With a max
                    // of 86,400,000, a timestamp 90,000,000 ms before now gives STALE, and a
                    // timestamp after now gives a negative age and also STALE.
                    if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {

                        result = l.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Send current playlist to AudioService
                        AudioService.onPlaylistLoaded(result);

                    }// age
                    else {
                        // The provided playlist is older than the max age:
                        setStatus(PlaylistStatus.STALE);
                    }// age
                }// !isCancelled()
                else if (l.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND; other IO failures become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes through a new loader that wraps the playlist and replaces the loader field. saveError
     * stays true when the playlist or filename is null, the filename is empty, or save throws;
     * each of these leads to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveError = true;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    saveError = false;
                    broadcastPlaylistSaved(filename);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status name, plus the filename and playlist id only when they are
     * non-null. For example, a cancelled expand sends CANCELLED_EXPANDING with just the id.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver calling getCurrentPlaylist sees this playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String playlistId) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded result replaces its source as the current playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio257328_PlaylistManager.ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the saved file whatever its age.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio257328_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;

    }


}
