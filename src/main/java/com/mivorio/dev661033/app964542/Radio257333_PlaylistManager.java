/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome as a local broadcast and records a PlaylistStatus both in a field and in
 * private shared preferences. onHandleIntent dispatches on the intent's action: loadPlaylist and
 * savePlaylist do the file work through a PlaylistLoader, and expansion builds a new playlist from
 * string-array resources with a PlaylistExpander. The static lastPlaylist links the steps, because
 * a successful load or expand stores its result there and both expand and save start from it. A
 * cancel intent is acted on in onStartCommand, which flags and cancels whatever loader or expander
 * is current.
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

public class Radio257333_PlaylistManager extends IntentService {

    /**
     * setStatus writes the status name to this private preferences file under the prefStatus key,
     * so the static readStatus helpers can query it from any ContextWrapper without a running
     * service instance.
     */
    private static final String prefsName = "com.mivorio.dev661033.app964542.Radio257333.PlaylistManager";
    private static final String prefStatus = "STATUS";

    private static final String actionLoad = "com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.action.LOAD";
    private static final String actionExpand = "com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.action.EXPAND";
    private static final String actionSave = "com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.action.SAVE";
    private static final String actionCancel = "com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this app's process get
     * them, and every one carries CATEGORY_DEFAULT.
     */
    private static final String broadcastLoaded = "com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String broadcastNotLoaded = "com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcastExpanded = "com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String broadcastSaved = "com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String broadcastError = "com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the actions and broadcasts, so they do not start
     * with getActionPrefix().
     */
    private static final String extraFilename = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
    private static final String extraMaxAgeMillisecs = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extraStatus = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
    private static final String extraPlaylistId = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extraFilesResId = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
    private static final String extraTitlesResId = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extraDescriptionsResId = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extraSaveAfterExpanding = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns the leading part shared by every action and broadcast name declared above; the extra
     * keys do not share it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.";
    }

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread. broadcastError sends this value, so callers must call setStatus before it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance. onHandleIntent stores the playlist from a
     * successful load or expand here, setLastPlaylist lets other code set it, and expand and save
     * read it.
     */
    private static Playlist lastPlaylist;
    /**
     * Each request replaces these, so a cancel arriving on the main thread reaches whichever
     * loader or expander is active; volatile for those cross-thread reads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand, so it lasts for the lifetime of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(actionLoad, null, context, Radio257333_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, unlike the 24-hour default
        // that onHandleIntent uses when this extra is absent.
        intent.putExtra(extraMaxAgeMillisecs, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or unreadable. On cancel
     * the status stays LOADING, as set by the caller; a failure without an exception sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so age compares loader.timestamp against the moment this
                // request began.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = start - loader.timestamp;
                // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                // start, age exceeds the limit and the result is STALE. A negative age, from a
                // timestamp later than start, is also STALE, and a maxAgeMillis of 0 or below
                // skips both checks.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent checks for
                    // cancellation and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException nfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(prefsName, MODE_PRIVATE);
        // Returns UNKNOWN when nothing has been stored yet. The stored text is the enum name
        // written by setStatus, and valueOf throws IllegalArgumentException if it names no
        // PlaylistStatus constant.
        if (pref != null && pref.contains(prefStatus)) {
            status = PlaylistStatus.valueOf(pref.getString(prefStatus, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Success returns early, so the failure path below runs only when the guard
                // rejected the input or save threw.
                setStatus(PlaylistStatus.SAVED);
                Intent intent2 = new Intent();
                intent2.setAction(broadcastSaved);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra(extraFilename, filename);
                broadcastManager.sendBroadcast(intent2);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes the preference synchronously on the calling thread, so the stored status
        // matches the field before the next step runs.
        SharedPreferences pref = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editpref = pref.edit();
            if (editpref != null) {
                editpref.putString(prefStatus, status.name());
                editpref.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status first. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraStatus, status.name());
        if (filename != null) {
            intent.putExtra(extraFilename, filename);
        }
        if (playlistId != null) {
            intent.putExtra(extraPlaylistId, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers read the committed status instead of a live instance, so they answer even when
     * the service is not running. The value may be left over from an earlier run.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Radio257333_PlaylistManager() {
        super("Radio257333_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every reporting path uses broadcastManager, so it is set here before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a running or pending loader is marked
        // CANCELLED and a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
            // takes intents one by one on the worker thread. Acting on a cancel here lets it reach
            // a load or expand already in progress, instead of waiting in the queue behind it.
            if (actionCancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                // LOADING is committed first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraFilename);
                // Without the extra, data older than 86,400,000 ms (24 hours) counts as stale.
                final long maxAgeMillis = intent.getLongExtra(extraMaxAgeMillisecs, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation overrides the result, so even a playlist that finished loading
                    // is dropped and CANCELLED_LOADING is reported. The check covers the flag, the
                    // loader and any current expander.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(broadcastLoaded);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist changes only on success, so a failed load keeps the
                            // previous playlist for expand and save.
                            lastPlaylist = playlist;
                            intent2.putExtra(extraFilename, filename);
                            intent2.putExtra(extraPlaylistId, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        final Intent intent2 = new Intent();
                        intent2.setAction(broadcastNotLoaded);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // This status is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        intent2.putExtra(extraStatus, status.name());
                        intent2.putExtra(extraFilename, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    return;
                }

            } else if (actionExpand.equals(action)) {
                // EXPANDING is committed before the base playlist is checked, so isExpanding
                // reports true throughout.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the most recent loaded or expanded playlist; without one
                // it ends in ERROR_EXPANDING with no id in the broadcast.
                final Playlist basePlaylist = lastPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // Each id names a string-array resource, and a missing extra gives 0.
                    final int filesId = intent.getIntExtra(extraFilesResId, 0);
                    final int titlesId = intent.getIntExtra(extraTitlesResId, 0);
                    final int descriptionsId = intent.getIntExtra(extraDescriptionsResId, 0);
                    final int typesId = intent.getIntExtra(extraTrackTypesResId, 0);
                    final String filename = intent.getStringExtra(extraFilename);
                    // A null filename passes this test. For example, a null filename with the flag
                    // true gives saveAfter true, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpanding, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the base playlist's id and folder.
                                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesId);
                                    final String[] titles = resources.getStringArray(titlesId);
                                    final String[] descriptions = resources.getStringArray(descriptionsId);
                                    final String[] types = resources.getStringArray(typesId);
                                    // Author, image URL, album and category are copied from the
                                    // base playlist before expand receives the four arrays.
                                    expander.author = basePlaylist.author;
                                    expander.imageUrl = basePlaylist.imageUrl;
                                    expander.album = basePlaylist.album;
                                    expander.category = basePlaylist.category;
                                    // expand returns an expander, and build on it produces the new
                                    // playlist.
                                    final Playlist.PlaylistExpander playlistExpander = expander.expand(files, titles, descriptions, types);
                                    playlist = playlistExpander.build();
                                }
                            }
                        }
                    }

                    // A cancel during expansion is checked only after the build finishes; the
                    // built playlist is then discarded and lastPlaylist stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast and before the optional
                            // save.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent intent2 = new Intent();
                                intent2.setAction(broadcastExpanded);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = playlist;
                                intent2.putExtra(extraPlaylistId, playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                            // The save uses the newly built playlist, which is now also
                            // lastPlaylist, and its SAVED or ERROR_SAVING status replaces
                            // EXPANDED.
                            if (saveAfter) {
                                savePlaylist(playlist, filename);
                                return;
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (actionSave.equals(action)) {
                // savePlaylist commits SAVING again when its inputs are valid. With no
                // lastPlaylist, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(extraFilename);
                savePlaylist(lastPlaylist, filename);

            } else if (actionCancel.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
