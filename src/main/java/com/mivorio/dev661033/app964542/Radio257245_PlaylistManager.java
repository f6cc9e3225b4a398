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
 * Runs load, expand and save requests one at a time on its worker thread. Cancel requests act at
 * once from onStartCommand. The status is kept in a private SP file so other components can read
 * it, and results go out as local broadcasts whose actions start with BROADCAST_ACTION_PREFIX.
 */
public class Radio257245_PlaylistManager extends IntentService
{
    //
    // invariants
    //

    /** Name for the starting worker thread. */
    private static final String WORKER_THREAD_NAME = "Radio257245_PlaylistManager";

    /** Name of the private SP file holding the status. */
    private static final String SP_NAME = "com.mivorio.dev661033.app964542.Radio257245.PlaylistManager";

    /** Key of the status in the private SP file. */
    private static final String SP_STATUS_KEY = "STATUS";

    // extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Maximum playlist age used when a load intent carries none (one day). */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // actions
    private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.broadcast.";

    /**
     * All playlist actions start with this prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.";

    /**
     * Load a playlist. This action is used to launch an asynchronous request to load a playlist
     * from a file.<br>
     * <br>
     * Parameters:<br>
     * PlaylistManager.extra.FILENAME - the filename of the playlist (required)
     * PlaylistManager.extra.MAX_AGE_MILLISECS - the maximum playlist age, in millisecs (optional)
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Expand a playlist. This action is used to launch an asynchronous request to expand the
     * current playlist.<br>
     * <br>
     * Parameters:<br>
     * PlaylistManager.extra.FILES_RES_ID - res id for file urls
     * PlaylistManager.extra.TITLES_RES_ID - res id for titles
     * PlaylistManager.extra.DESCRIPTIONS_RES_ID - res id for descriptions
     * PlaylistManager.extra.TRACK_TYPES_RES_ID - res id for track types
     * PlaylistManager.extra.SAVE_AFTER_EXPANDING - save after expanding? must have FILENAME attribute
     * PlaylistManager.extra.FILENAME - filename (only necessary if SAVE_AFTER_EXPANDING is true)
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Save the current playlist. This action is used to launch an asynchronous request to save
     * the current playlist, using the provided filename.<br>
     * <br>
     * Parameters:<br>
     * PlaylistManager.extra.FILENAME - the playlist filename
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Cancel the current asynchronous load or expand task.<br>
     * <br>
     * Parameters:<br>
     * none<br>
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    //
    // attributes
    //

    /** Mechanism for sending local state change notifications to others. */
    private LocalBroadcastManager broadcastManager;

    /** The current playlist. */
    private static Playlist currentPlaylist;

    /** Current status of playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The playlist loader, also used for saving. */
    private volatile Playlist.PlaylistLoader loader;

    /** The playlist expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** Flag indicating whether a cancel has been requested. */
    private volatile boolean cancelled;

    //
    // constructors
    //

    /**
     * ctor.
     */
    public Radio257245_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super(WORKER_THREAD_NAME);
    }

    //
    // public static methods
    //

    /**
     * Create a load intent.
     * @param context The context from which this method is called.
     * @param filename the filename (local disk) from which the playlist will be loaded.
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio257245_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so these intents never yield STALE. The
        // one-day default applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the current playlist status.
     * @param contextWrapper contextWrapper
     * @return the current playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = contextWrapper.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);

        // An absent key, or no SP file, leaves the result UNKNOWN.
        if ((sp != null) && sp.contains(SP_STATUS_KEY)) {
            final String statusStr = sp
                    .getString(SP_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // A stored string that is not a PlaylistStatus constant name makes valueOf throw
            // IllegalArgumentException.
            value = PlaylistStatus.valueOf(statusStr);
        }

        return value;
    }

    /**
     * Get the action prefix.
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    //
    // public static package-scoped methods
    //

    /**
     * Set the current playlist.
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so every instance of the service, and the callers of
        // getCurrentPlaylist, share this one reference.
        currentPlaylist = playlist;
    }

    //
    // private methods
    //

    /**
     * Load a playlist from the provided file location.
     * @param name full file name
     * @param maxAgeMillis maximum age (in millisecs) of playlist
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String name, long maxAgeMillis) {
        Playlist result = null;
        // The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled from
        // the main thread while load runs here.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Time is taken before loading, so a slow load does not add to the playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this, name);

                // On cancel no status is written here, so the caller's LOADING stays unless its
                // cancel check replaces it. A loader error stores ERROR_LOADING.
                if ((! loader.isCancelled()) && (! loader.hasFailed())) {
                    final long ageMillis = now - loader.timestamp;

                    // A timestamp in the future gives a negative age, which also counts as stale.
                    // Example: with maxAge 86400000 and a timestamp 25 hours old, the age is
                    // 90000000, so the playlist is STALE.
                    boolean tooOld = (maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis));
                    if (tooOld) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sets currentPlaylist and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                 } else {
                    result = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Save the current playlist to the provided file location.
     * @param playlist the playlist to save
     * @param name full name for the file
     */
    private void savePlaylist(Playlist playlist, String name) {
        // A null playlist, a null name or an empty name skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (name != null) && (! "".equals(name))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any earlier loader. onDestroy does not cancel the loader while the
            // status is SAVING, so a save runs to the end.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, name);
                setStatus(PlaylistStatus.SAVED);

                // broadcast
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, name);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save out of the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(name, null);
    }

    /**
     * Set the playlist status, and store it in a private SP file. This allows status
     * to persist between restarts of the Service.
     * @param status the new playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, then written with commit(), which writes synchronously, so the
        // static readStatus sees the new value as soon as this returns.
        this.status = status;

        final SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(SP_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     * @param filename the optional filename
     * @param playlistId the optional playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status is current, so every caller sets the status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    //
    // public static package-scoped accessors
    //

    /**
     * Get the current playlist, if any, previously loaded by this manager service.
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is an expand in progress?
     * @param contextWrapper contextWrapper
     * @return true or false
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is a load in progress?
     * @param contextWrapper contextWrapper
     * @return true or false
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
        // in a save.
        return (currentStatus == PlaylistStatus.LOADING) ||  (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Is a save in progress?
     * @param contextWrapper contextWrapper
     * @return true or false
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING) ||  (currentStatus == PlaylistStatus.EXPANDING);
    }

    //
    // Service overrides
    //

    @Override
    public void onCreate() {
        super.onCreate();

        // create the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled directly. A loader used for an in-progress save is left
        // alone.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    //
    // IntentService overrides
    //

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the name is checked, so even a bad request passes
                // through LOADING first.
                setStatus(PlaylistStatus.LOADING);
                final String name = intent
                        .getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS
                        );

                // A missing or empty filename fails at once with ERROR_LOADING, without touching
                // the loader.
                if ((name == null) || "".equals(name)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(name, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(name, maxAge);

                // check for and handle cancellation here
                if ((cancelled) || ((loader != null) && (loader.isCancelled()))
                        || ((expander != null) && (expander.isCancelled()))) {
                    // A cancel overrides whatever status loadPlaylist set, including FRESH or
                    // STALE. It is checked through the flag as well as the loader or expander
                    // states.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(name, null);
                } else {
                    // successful load
                    if (playlist != null) {
                        if (playlist != null) {
                            // broadcast
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, name);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // broadcast
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, including when the
                        // loader reported an error without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, name);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot is taken so a concurrent setCurrentPlaylist cannot change the
                // playlist mid-expand.
                final Playlist original = currentPlaylist;
                boolean error = true;
                String playlistId = null;
                boolean save = false;
                String name = null;

                if (original != null) {
                    playlistId = original.id;

                    // A missing res id extra gives 0. getStringArray cannot resolve 0 and throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0
                            );
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0 );
                    name = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename leaves it on, so the
                    // save later fails with ERROR_SAVING.
                    save = ("".equals(name)) ? false : intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    Playlist newPlaylist = null;

                    // check for cancellation
                    if (cancelled) {
                        // A cancel that arrived before the expand started skips the expand
                        // entirely.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        final Resources r = getResources();

                        // verify some parms
                        if ((original != null) && (r != null)) {
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // call cancelExpand during expand().
                            expander = new Playlist.PlaylistExpander(
                                    original.id, original.folder
                                    );

                            if (expander != null) {
                                final String[] fileArray = r.getStringArray(filesResId);
                                final String[] titleArray = r.getStringArray(titlesResId);
                                final String[] descriptionArray = r
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypeArray = r
                                        .getStringArray(trackTypesResId);

                                // carry over basic attributes from original playlist
                                expander.title = original.title;
                                expander.description = original.description;
                                expander.author = original.author;
                                expander.link = original.link;

                                newPlaylist = expander
                                        .expand(fileArray, titleArray,
                                                descriptionArray,
                                                trackTypeArray)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expand wins over any result: no EXPANDED status, no
                    // replacement of currentPlaylist and no save.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // successful expansion?
                    if (newPlaylist != null) {
                        error = false;
                    }

                    // success
                    if (! error) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers see
                            // the expanded playlist.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // save to disk, if requested
                        if (save) {
                            // Saving runs after the expanded broadcast and moves the stored status
                            // on to SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, name);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. It only skips that when its arguments are
                // invalid, and then it stores ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist original = currentPlaylist;
                final String name = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(original, name);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here; handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, not after queued jobs. That
        // is how a cancel reaches a load or expand already running on the worker thread.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() without a start id stops the service even with requests still queued.
            stopSelf();
        }

        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
