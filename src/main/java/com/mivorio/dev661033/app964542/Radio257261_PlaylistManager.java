/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a file through a
 * Playlist.PlaylistLoader and checks its age. An expansion builds a new playlist from string-array
 * resources, using defaults from the currently loaded playlist, and can save the result. A
 * successful load or expansion replaces the static loadedPlaylist and is passed to AudioService
 * before the broadcast is sent. Every state change goes through setStatus, which also writes it to
 * shared preferences, so broadcastError and readStatus see the status most recently set. A CANCEL
 * intent is caught in onStartCommand on the main thread, which flags the volatile loader and
 * expander that the worker checks.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists as an IntentService, on a background thread,
 * and reports the results through local broadcasts.
 *
 * The current status is also written to the shared preferences so that it can be
 * polled with readStatus() and the isExpanding(), isLoading() and isSaving() helpers.
 *
 * A CANCEL request is handled in onStartCommand(), on the main thread, so that a
 * load or expansion that is still running on the background thread can be stopped.
 */

public class Radio257261_PlaylistManager extends IntentService
{
    // ========================================================================

    private static final String ACTION_PREFIX    = "com.mivorio.dev661033.app964542.Radio257261.PlaylistManager.";

    /**
     * Intent actions this service accepts. They are private, so code outside the class builds them
     * from getActionPrefix() plus the suffix, or uses createLoadIntent.
     */
    private static final String ACTION_LOAD      = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND    = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE      = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL    = ACTION_PREFIX + "action.CANCEL";

    /**
     * Actions of the local broadcasts sent back to listeners. Every failure path uses
     * BROADCAST_ERROR, except a load that finishes without being cancelled but yields no playlist,
     * which uses BROADCAST_NOT_LOADED.
     */
    private static final String BROADCAST_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR         = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Radio257261 segment, unlike the action strings, so
     * receivers must match these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";

    /**
     * The stored value is the enum constant's name(), which readStatus turns back with
     * PlaylistStatus.valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String PLAYLIST_MANAGER_PREFS =
        "com.mivorio.dev661033.app964542.Radio257261.PlaylistManager";

    // ========================================================================

    private static Playlist loadedPlaylist = null;

    // ========================================================================

    private volatile boolean cancelled = false;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * also supplies the EXTRA_STATUS value of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the object which loads and saves the playlist file on a background thread
    private volatile Playlist.PlaylistLoader loader = null;

    // the object which handles expanding the loaded playlist on a background thread
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Assigned in onCreate; every broadcast in this class relies on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    // ========================================================================
    
    public static String getActionPrefix()
    {
        // Lets receivers build the broadcast action strings, which are private here, as prefix
        // plus suffix, e.g. prefix + "broadcast.PLAYLIST_LOADED".
        return ACTION_PREFIX;
    }

    /**
     * Static, so the playlist outlives any one service instance and is shared with the rest of the
     * package.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
    
    /**
     * Replaces the playlist that the next EXPAND or SAVE request will use.
     */
    static void setLoadedPlaylist(Playlist aPlaylist)
    {
        loadedPlaylist = aPlaylist;
    }

    // ========================================================================

    public Radio257261_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio257261_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio257261_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started through
        // this factory never report STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status instead of the instance field, so callers need no service
     * instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            // If the stored string is not a PlaylistStatus constant name, valueOf throws
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a playlist is being loaded or expanded.
     */

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || 
               (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a playlist is being saved or expanded.
     */

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || 
               (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Load a playlist, given a filename. Returns null if the file cannot be
     * found or read, if the load was cancelled or failed, or if the file is
     * older than aMaxAgeMilliSecs (when that is greater than zero).
     */

    private Playlist loadPlaylist(String aFilename, long aMaxAgeMilliSecs)
    {
        Playlist result = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy, on the
        // main thread, can mark this loader cancelled while load() runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load() starts, so the age is measured from when the
                // request began rather than from when reading finished.
                long nowMilliSecs = System.currentTimeMillis();
                loader.load(this, aFilename);

                // only use the result of a load that was neither cancelled nor failed

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // E.g. with the 24-hour default of 86,400,000 ms and a loader timestamp
                    // 90,000,000 ms before now, the age exceeds the limit and the status becomes
                    // STALE. A negative age, meaning a timestamp later than now, also counts as
                    // stale whenever the limit is above zero.
                    long millisSinceLoaded = (nowMilliSecs - loader.timestamp);

                    if ((aMaxAgeMilliSecs <= 0) ||
                        ((millisSinceLoaded >= 0) &&
                         (millisSinceLoaded <= aMaxAgeMilliSecs))) {

                        result = loader.getPlaylist(this);
                        // FRESH is committed before AudioService is told, so a status poll made
                        // during that call already shows the load finished.
                        setStatus(PlaylistStatus.FRESH);

                        // parsed ok, tell the audio service to apply this playlist

                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    // A cancelled load matches neither branch, returns null and leaves the status
                    // at LOADING. onHandleIntent then sees the loader's cancelled state and sets
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist aPlaylist, String aFilename)
    {
        // A null playlist or a null or empty filename skips straight to the error path below
        // without touching the loader.
        if ((aPlaylist != null) && (aFilename != null) && !"".equals(aFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a CANCEL arriving now flags this save loader.
            // onDestroy, however, leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(aPlaylist);

            if (loader != null) {
                try {
                    loader.save(this, aFilename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, aFilename);
                    broadcastManager.sendBroadcast(intent);
                    // The return skips the shared error reporting at the end, which handles both
                    // rejected arguments and an IOException from save().
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(aFilename, null);
    }
    // ========================================================================

    private void setStatus(PlaylistStatus aStatus)
    {
        // Sets the volatile field first, then persists the name. commit() writes synchronously, so
        // a readStatus call made after setStatus returns sees the new value.
        status = aStatus;

        SharedPreferences prefs =
            getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(KEY_STATUS, aStatus.name());
                prefsEditor.commit();
            }
        }
    }

    // ========================================================================

    private void broadcastError(String aFilename, String aPlaylistID)
    {
        // The status extra is whatever setStatus stored last, so every caller sets the specific
        // error status before calling this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (aFilename != null) {
            intent.putExtra(EXTRA_FILENAME, aFilename);
        }
        if (aPlaylistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // ========================================================================
    // IntentService overrides
    // ========================================================================

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Local broadcasts stay inside this app's process, and listeners must register with the
        // same LocalBroadcastManager instance.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is pending or running is flagged cancelled unless a save is in progress,
        // so an interrupted load still sees its cancellation. The expander is cancelled whatever
        // the status.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    // ========================================================================

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Null intents are ignored and leave the status unchanged.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default, 24*60*60*1000 = 86,400,000 ms, fits in an int before
                // widening to long and applies only when the extra is absent. createLoadIntent
                // always supplies 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                
                // A missing or empty filename is reported as ERROR_LOADING through broadcastError,
                // not as NOT_FOUND.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Three sources of cancellation are checked: the flag set by onStartCommand,
                    // the loader just used, and any expander left on this instance by an earlier
                    // EXPAND request.
                    if (!cancelled &&
                            ((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {

                        // loading was not cancelled, report the result to any
                        // broadcast listeners

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Assigned before the broadcast is sent, so a receiver calling
                                // getLoadedPlaylist sees the new playlist.
                                loadedPlaylist = playlist;
                                
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status says why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // This overwrites whatever loadPlaylist set, so listeners get
                        // CANCELLED_LOADING even if the load had also found the file stale.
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

                // the currently loaded list is expanding

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist myList = loadedPlaylist;

                if (myList != null) {

                    // which resources to load file items from?
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra gives 0, which is never a valid resource ID, so the matching
                    // getStringArray call below throws Resources.NotFoundException.
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // if the expanded playlist should be saved, the intent
                    // tells the playlist manager where to save the file.

                    String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the boolean extra set to true.
                    // The filename is then checked again inside savePlaylist.
                    boolean saveAfterExpanding = !"".equals(saveToFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL already received stops the request before any resources are read,
                    // and the error broadcast names the loaded playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, myList.id);
                        return;
                    }
                    else if (myList != null) {
                        // myList is already known to be non-null at this point, so this branch
                        // always runs when the service was not cancelled.
                        Resources res = getResources();

                        if (res != null) {
                            // expand the resource items, using the defaults
                            // set in the loaded playlist

                            expander = new Playlist.PlaylistExpander(myList.id, myList.folder);

                            if (expander != null) {
                                // The four arrays are read before expansion starts and passed to
                                // expand() in this order.
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);

                                // These four fields are copied from the loaded playlist before
                                // expand() is called, presumably so the expansion can fall back on
                                // them.
                                expander.author = myList.author;
                                expander.imageUrl = myList.imageUrl;
                                expander.album = myList.album;
                                expander.category = myList.category;
                                // build() runs on whatever expand() returns, so the expanded
                                // playlist is a new object; the loaded one is replaced only if
                                // expansion succeeds.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL can arrive while expand() runs on this thread. Checking afterwards
                    // ensures a cancelled expansion never reaches AudioService or replaces
                    // loadedPlaylist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, myList.id);
                        return;
                    }

                    if (playlist != null) {
                        // AudioService is given the expanded playlist;
                        // loadedPlaylist is replaced only after that call.
                        setStatus(PlaylistStatus.EXPANDED);

                        // expanded ok, tell the audio service about the playlist
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // the expanded playlist replaces the loaded one
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so savePlaylist's SAVING and
                        // then SAVED or ERROR_SAVING replace EXPANDED as the final persisted
                        // status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveToFilename);
                        }
                    }
                    else {
                        // Reached when no playlist was built, e.g. when getResources() returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, myList.id);
                    }
                }
                else {
                    // there is no loaded playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Both extras are left out because there is neither a filename nor a loaded
                    // playlist id to report.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // the current playlist is saving
                setStatus(PlaylistStatus.SAVING);

                // save the playlist to the file passed in the Intent
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, CANCEL is handled in onStartCommand()
            }
        }
    }

    /**
     * CANCEL is handled here, on the main thread, so that a load or expansion
     * still running on the background thread can be stopped.
     */
    @Override
        public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so this can reach a
        // loader or expander that the worker thread is still using.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests that the service stop once its queued work is finished; the loader and
            // expander flags set above are what interrupt the current request.
            stopSelf();
        }
        // super still queues the CANCEL intent, which onHandleIntent later receives and ignores.
        return super.onStartCommand(intent, flags, startId);
    }     
}
