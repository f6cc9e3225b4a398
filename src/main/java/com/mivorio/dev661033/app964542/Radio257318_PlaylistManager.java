/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file, EXPAND rebuilds the loaded
 * playlist from four string-array resources, and SAVE writes the loaded playlist to a file. Each
 * outcome goes out as a local broadcast, and the loaded playlist is also handed to AudioService.
 * Every step records a PlaylistStatus in a field and in shared preferences, so other components
 * can query progress through the static readStatus helpers. The static loadedPlaylist links the
 * actions: a LOAD or EXPAND must succeed before a later EXPAND or SAVE has anything to work on. A
 * CANCEL is caught in onStartCommand on the main thread, not in the queued worker.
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

public class Radio257318_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257318.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app964542.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257318.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Volatile because onStartCommand and onDestroy read or write these fields on the main thread
     * while onHandleIntent runs on the service's worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a service instance that stops between intents. It is set by a
     * successful LOAD or EXPAND (or by setLoadedPlaylist) and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    public Radio257318_PlaylistManager() {
        super("Radio257318_PlaylistManager");
    }

    /**
     * The max age is 0, so loadPlaylist skips the staleness check. Without the extra,
     * onHandleIntent would fall back to 24 hours (86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257318_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and is not stale.
     * Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled load leaves the status at LOADING, and the caller detects it through isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist outputPlaylist = null;

        // If it's ok to create file loader object...
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // Read the playlist file
            try {
                // The clock is read before load, so the age is measured from the start of the
                // load, not its end.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If loading was not cancelled and playlist file contains data:
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillis = now - playlistLoader.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the
                    // age exceeds the limit and the result is STALE. A timestamp in the future
                    // gives a negative age and is also STALE. A maxAgeMillis of 0 or less accepts
                    // any age.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Create playlist object from read data
                        outputPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(outputPlaylist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return outputPlaylist;
    }

    /**
     * Reads the status that setStatus persisted, so any component with a Context can check
     * progress without the service running. The stored string must be a PlaylistStatus constant
     * name, because valueOf throws IllegalArgumentException otherwise. A missing key gives
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, skips the save and falls through to
     * ERROR_SAVING plus an error broadcast. On success the status becomes SAVED and PLAYLIST_SAVED
     * carries the filename. An IOException also ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOk = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    savedOk = true;

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
					e.printStackTrace();
					savedOk = false;
                }
            }
        }

        // Broadcast error if needed
        if (!savedOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Store the status for easy access by this and other components
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }

    }

    /**
     * The status extra comes from the current field, so callers must call setStatus before this or
     * the broadcast reports the previous state.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }    

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is not interrupted. The loader is only marked CANCELLED while the status is
     * something other than SAVING.
     */
    @Override
    public void onDestroy() {
        // Ask playlist loader to cancel loading/saving, unless the service is saving
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Ask playlist expander to cancel
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        String action;

        // If intent data is ok...
        if (intent != null) {
            // Check action and act appropriately
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Get filename and maxAgeMillis from intent data
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 hours applies only when the intent lacks the extra.
                // createLoadIntent always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load playlist from file
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // If load not cancelled...
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // if load succeeded send extra data (playlist name, etc) to activity owner
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                // Notify any interested broadcast receivers that playlist has been loaded
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful,
                                // uncancelled load, just before the broadcast.
                                loadedPlaylist = newPlaylist;
                                newIntent.putExtra(EXTRA_FILENAME, filename);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                localBroadcastManager.sendBroadcast(newIntent);
                            }
                        } else {
                            // Notify any interested broadcast receivers that playlist could not be loaded
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason from loadPlaylist (STALE, NOT_FOUND,
                            // ERROR_LOADING).
                            newIntent.putExtra(EXTRA_STATUS, status.name());
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        // A cancelled load reports CANCELLED_LOADING, replacing the LOADING status
                        // left by loadPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // If a playlist has been loaded, try to expand it
                Playlist origPlaylist = loadedPlaylist;
                if (origPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    Intent newIntent;
                    String origPlaylistId = origPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving even when the flag is set. A null filename
                    // with the flag set still leads to savePlaylist, which then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If expanding has been cancelled...
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else {
                        // Come to think of it (and unlikely as it may be) check params are valid.
                        Resources res;
                        if (origPlaylist != null && (res = getResources()) != null) {
                            playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.folder);
                            if (playlistExpander != null) {
                                // Get resource string arrays
                                String[] expandedFiles = res.getStringArray(filesResId);
                                String[] expandedTitles = res.getStringArray(titlesResId);
                                String[] expandedDescriptions = res.getStringArray(descriptionsResId);
                                String[] expandedTrackTypes = res.getStringArray(trackTypesResId);
                                // Set some playlist expander properties
                                playlistExpander.description = origPlaylist.description;
                                playlistExpander.imageUrl = origPlaylist.imageUrl;
                                playlistExpander.author = origPlaylist.author;
                                playlistExpander.link = origPlaylist.link;
                                // Do actual playlist expanding
                                expandedPlaylist = playlistExpander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                            }
                        }
                    }

                    // If playlist expanding aborted...
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    // If playlist expanding done and produced playlist...
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hand the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Notify any interested broadcast receivers that playlist has been expanded
                            newIntent = new Intent();
                            newIntent.setAction(Radio257318_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE or
                            // EXPAND uses it.
                            loadedPlaylist = expandedPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(newIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers see the status
                        // move from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The SAVING status is set again inside savePlaylist. This earlier call makes
                // isSaving true even before the input checks.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //  onStartCommand will get to cancelling this....
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel playlist loading upon request
        boolean cancelLoadingOrExpanding = intent != null && (
                ACTION_CANCEL.equals(intent.getAction()));
        if (cancelLoadingOrExpanding) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf with no start id stops the service even with intents still queued, and
            // onDestroy then repeats the cancellation.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
