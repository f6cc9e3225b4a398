/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and cancel requests on the main thread in onStartCommand. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through readStatus, isLoading, isSaving and isExpanding. Results go out as local broadcasts
 * whose actions start with getActionPrefix() plus "broadcast.". The static lastPlaylist links the
 * requests: a load or expand stores its result there, and expand and save read their input from
 * it, so an expand or save needs an earlier load, expand or setLastPlaylist call.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257273_PlaylistManager extends IntentService {

    /**
     * Set only by a cancel request and not cleared afterwards, so every later load or expand
     * handled by the same service instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Written by setStatus and read when building error and not-loaded broadcasts; it is volatile
     * because the main thread reads it in onDestroy while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, so onStartCommand and onDestroy can only cancel the most
     * recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so a playlist loaded by one service instance is still there for an expand or save
     * request handled by a later instance in the same process.
     */
    private static Playlist lastPlaylist;


    /**
     * Names the worker thread after the service.
     */
    public Radio257273_PlaylistManager() {
        super("Radio257273_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist saved at any
     * time counts as fresh.
     */
    static Intent createLoadIntent(Context caller, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, caller, Radio257273_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * All status reads and writes share this preferences file and key, so readStatus sees whatever
     * setStatus last committed.
     */
    private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257273.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String BROADCAST = "broadcast.";

    // actions begin with getActionPrefix()
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Never reaches onHandleIntent's branches; onStartCommand acts on it first.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // broadcasts begin with getActionPrefix() + BROADCAST
    private static final String BROADCAST_ERROR = getActionPrefix() + BROADCAST + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + BROADCAST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + BROADCAST + "PLAYLIST_SAVED";

    // extras use a prefix without the radio part
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; a load intent without this extra gets a one-day default of 86400000 in
     * onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns null when the playlist is stale, not found, unreadable, cancelled or failed.
     * Cancelled loads leave the status unchanged. Example: max age 86400000 and a save
     * made 25 hours ago gives an age of 90000000, so the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader matches neither branch, so the status stays LOADING and null
                // is returned; onHandleIntent then finds the cancellation and sets
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long savedTime = loader.timestamp;
                    long age = now - savedTime;
                    if (maxAgeMillisecs > 0L) {
                        // A negative age, meaning a saved timestamp later than now, is also
                        // treated as stale; for example a timestamp one minute ahead gives an age
                        // of -60000.
                        if (age < 0L || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app964542.Radio257273.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that a later save or expand request will use.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null or empty filename or a null playlist fails at once with ERROR_SAVING and an error
     * broadcast that carries the status but no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigning the field means a cancel or onDestroy during a save acts on this saving
        // loader; onDestroy skips it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field update and the persisted value change together, so both the in-process reads and
     * readStatus see the same step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so the new status is stored before the next
                // broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers must call setStatus before this
     * method for the error to report the right status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading because an expand can be followed by a save of the expanded
     * playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving for the same reason, since an expand request may go on to save
     * its result.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every broadcast path uses it;
        // onCreate runs before onStartCommand and onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running so a save already under way is not interrupted;
        // in any other status a running or pending loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String playlistFilename;
                long maxAge;
                Playlist playlist;
                // LOADING is committed first, so isLoading is true for the whole load, including
                // the staleness check.
                setStatus(PlaylistStatus.LOADING);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is one day; createLoadIntent always sends 0, which
                // skips the age check.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                playlist = loadPlaylist(playlistFilename, maxAge);
                // A cancelled expander left over from an earlier expand on this instance also
                // sends a load down this cancelled path.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the input for later expand and save
                        // requests.
                        lastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Unlike the loaded broadcast, this one carries the status so receivers can tell
                // stale, missing and unreadable files apart.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before the source is checked, so even a missing source briefly
                // reports expanding before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist, expandedPlaylist;
                final String previousPlaylistId;
                int filesId, titlesId, descriptionsId, trackTypesId, saveAfterExpanding;
                String oldFilename;
                // The expand works on whatever playlist was loaded, expanded or set last; it takes
                // no playlist id from the intent.
                sourcePlaylist = lastPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                previousPlaylistId = sourcePlaylist.id;
                // Each missing resource id extra becomes 0, and that value is passed straight to
                // getStringArray below.
                filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                oldFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is true and the filename is not empty; a null
                // filename with the flag set still gives 1, and savePlaylist then reports
                // ERROR_SAVING.
                saveAfterExpanding = ("".equals(oldFilename)
                        || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? 0 : 1;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander keeps the source id and folder; author, image URL,
                        // description and link are copied over so the expanded playlist keeps
                        // them.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            expander.author = sourcePlaylist.author;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.description = sourcePlaylist.description;
                            expander.link = sourcePlaylist.link;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else
                    expandedPlaylist = null;
                // A cancel that arrives during expand wins over a result, so a playlist built just
                // before the cancel is dropped and not stored.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source in lastPlaylist, so a later
                        // save request writes the expanded version.
                        lastPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save moves the status from EXPANDED on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding == 1) {
                        savePlaylist(expandedPlaylist, oldFilename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist;
                String filename;
                // The saved playlist comes from lastPlaylist; the intent supplies only the
                // filename.
                playlist = lastPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            // ACTION_CANCEL is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread while onHandleIntent may be busy on the worker thread, which
            // is why the fields it touches are volatile.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service also leads to onDestroy, which cancels any pending or
                // running expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued by IntentService, but onHandleIntent has no branch for
        // its action.
        return super.onStartCommand(intent, flags, startId);
    }

}
