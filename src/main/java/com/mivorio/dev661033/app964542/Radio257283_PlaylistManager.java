/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in memory
 * and in private shared preferences, so the static query helpers can report progress without a
 * service instance. A loaded or expanded playlist becomes the static lastPlaylist and is also
 * handed to AudioService. A later expand takes lastPlaylist as its source, and a save request
 * writes it out. Cancel requests arrive on the main thread in onStartCommand and set volatile
 * flags that the worker checks after loading, and before and after expanding.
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

/*
* This Service is in charge of managing everything related to loading, expanding and saving Playlist objects.
* */
public class Radio257283_PlaylistManager extends IntentService {
    /**
     * Request actions; each begins with the prefix returned by getActionPrefix().
     */
    private static final String ACTION_LOAD = "com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a different prefix from the action strings, so getActionPrefix() does not
     * match them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * get them.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app964542.Radio257283.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Also names the shared preferences file in which setStatus() stores the status under the key
     * "STATUS".
     */
    private static final String ACTIVITY_PREF_FILE = "com.mivorio.dev661033.app964542.Radio257283.PlaylistManager";

    // The last loaded or expanded playlist, shared with the rest of the app.
    private static Playlist lastPlaylist;

    /**
     * These fields are written on the worker thread and read or changed on the main thread by
     * onStartCommand and onDestroy, so they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, before any intent is handled, so the broadcast helpers can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio257283_PlaylistManager() {
        super("Radio257283_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so the one-day
     * default in onHandleIntent applies only to intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257283_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The prefix is the preferences file name plus a dot, and every ACTION_ string above starts
     * with it.
     */
    static public String getActionPrefix() {
        return ACTIVITY_PREF_FILE + ".";
    }

    /**
     * Reads the value setStatus() last committed. It is stored with name(), so valueOf() gets back
     * the same constant. With no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(Radio257283_PlaylistManager.ACTIVITY_PREF_FILE, Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running loader is marked
        // cancelled, and only when the status is not SAVING. The expander is cancelled whatever
        // the status.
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

    // Cancel requests are handled here, before they reach the worker thread.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // This runs on the main thread while the worker may still be inside load() or
            // expand(), so the flags set here are what the worker finds when those calls return.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf(); // This will cause a call to onDestroy();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Handles the load, expand and save requests on the worker thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding() returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An empty or null filename goes straight to ERROR_LOADING and an error broadcast
                // with no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result: even a playlist that loaded is dropped,
                    // and CANCELLED_LOADING is broadcast as an error.
                    if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // The status sent here is whatever loadPlaylist() left: STALE, NOT_FOUND
                        // or ERROR_LOADING. A loader that failed without an exception also gives
                        // ERROR_LOADING.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast goes out,
                                // so receivers that call getCurrentPlaylist() see the new one.
                                lastPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a single reference to lastPlaylist, so the playlist being expanded stays
                // the same even if lastPlaylist changes meanwhile.
                Playlist source = lastPlaylist;
                if(source==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = source.id;
                    // Any id that is missing defaults to 0, and Resources.getStringArray throws
                    // NotFoundException for an id it cannot find, so callers should pass all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    // A cancel that arrived before this point skips the expansion completely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        playlist = expandPlaylist(source, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    // The expander is checked after expand() returns, because a cancel can arrive
                    // while it runs.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // hands over the expanded playlist
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist changes only after AudioService has been given the
                                // expanded playlist.
                                lastPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs after the expanded broadcast, so the status moves on
                            // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded or expanded yet, lastPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    /* Keeps the status in memory and stores it in the shared preferences, where
     * readStatus() finds it. */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so a readStatus() call that follows on another thread
        // sees the new value.
        SharedPreferences pref = getSharedPreferences(ACTIVITY_PREF_FILE, Context.MODE_PRIVATE);
        if(pref!=null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is kept in the field so that onStartCommand and onDestroy can mark it
        // cancelled while load() runs.
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
            return playlist;

        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without a status change, and onHandleIntent then
            // reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                // nothing was loaded
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else {
                // Age of the stored data. For example, with max age 86400000, data written
                // 90000000 ms ago gives STALE. A timestamp in the future gives a negative age and
                // also counts as stale. A max age of 0 skips the check.
                long millis = now - loader.timestamp;
                if (maxAgeMillisecs > 0 && (millis < 0 || millis > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist before onHandleIntent broadcasts that it has
                    // loaded.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private Playlist expandPlaylist(Playlist source, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist playlist = null;

        if(source == null)
            return null;
        Resources res = getResources();
        if(res == null)
            return null;

        // The expander is stored in the field so that a cancel can reach it during expand().
        expander = new Playlist.PlaylistExpander(source.id, source.folder);
        if(expander == null)
            return null;

        String[] files = res.getStringArray(filesResId);
        String[] titles = res.getStringArray(titlesResId);
        String[] descriptions = res.getStringArray(descriptionsResId);
        String[] trackTypes = res.getStringArray(trackTypesResId);
        // Works through a local copy of the field for the rest of the method.
        Playlist.PlaylistExpander expander = this.expander;
        // The source's metadata, options, settings and extras are passed to the expander along
        // with the four resource arrays.
        expander.metadata = source.metadata;
        expander.options = source.options;
        expander.settings = source.settings;
        expander.extras = source.extras;

        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        return playlist;
    }

    /**
     * Returns normally in every case and reports the outcome only through status and broadcasts:
     * SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast when the arguments are
     * invalid or save() throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. Because the status is SAVING, onDestroy leaves this save
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // saved: no error broadcast
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
   }

    /**
     * The status is taken from the in-memory field, so callers set it before calling. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

}
