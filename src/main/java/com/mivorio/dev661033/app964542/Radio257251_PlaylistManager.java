/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist file
 * through Playlist.PlaylistLoader, an EXPAND intent builds a new playlist from string-array
 * resources through Playlist.PlaylistExpander, and a SAVE intent writes the current playlist to a
 * file. Each outcome goes out as a local broadcast: loaded, not loaded, expanded, saved, or error
 * with a status extra. Every status change is kept in a volatile field and also committed to
 * SharedPreferences, so the static is…Expanding helpers can read it through getStoredStatus
 * without a service instance. The loaded or expanded playlist is kept in a static field that
 * outlives the service instance. A CANCEL intent is handled in onStartCommand on the main thread,
 * so it can flag the running loader or expander while onHandleIntent is still busy.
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

public class Radio257251_PlaylistManager extends IntentService {
    /**
     * Intent actions this service accepts; LOAD, EXPAND and SAVE do their work in onHandleIntent,
     * while CANCEL acts in onStartCommand.
     */
    private static final String action_LOAD = "com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.action.LOAD";
    private static final String action_EXPAND = "com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.action.EXPAND";
    private static final String action_SAVE = "com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.action.SAVE";
    private static final String action_CANCEL = "com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String broadcast_PLAYLIST_LOADED = "com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String broadcast_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcast_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String broadcast_PLAYLIST_SAVED = "com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String broadcast_ERROR = "com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both on incoming intents and on outgoing broadcasts; STATUS always carries a
     * PlaylistStatus name(), never the enum itself.
     */
    private static final String extra_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
    private static final String extra_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extra_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
    private static final String extra_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extra_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
    private static final String extra_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extra_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extra_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extra_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file that setStatus writes and getStoredStatus reads; the status is stored
     * under the STATUS key.
     */
    private static final String storageName = "com.mivorio.dev661033.app964542.Radio257251.PlaylistManager";
    private static final String sharedPrefs_status = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; used as the max age when a LOAD intent has no max-age
     * extra.
     */
    private static final long MILLISECS_IN_DAY = 86400000L;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile.
     * Nothing in this class sets it back to false, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus keeps it equal to the stored value, and
     * broadcastError reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields, not locals, so that onStartCommand and onDestroy can reach the loader or
     * expander currently at work and cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so a playlist loaded by one service instance is still there for a later EXPAND or
     * SAVE and for getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Radio257251_PlaylistManager() {
        super("Radio257251_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness test in loadPlaylistFile, because that test only
     * runs when maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(action_LOAD, null, ctx, Radio257251_PlaylistManager.class);
        intent.putExtra(extra_FILENAME, filename);
        intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist or null. The status set on each path is: FRESH on success, STALE when
     * too old, NOT_FOUND for a missing file, and ERROR_LOADING for a loader failure or an
     * IOException. A cancelled load sets no status.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;
        try {
            // Open the playlist file
            long timeNow = System.currentTimeMillis();
            // timeNow was read before the load, so the age is measured from when the request
            // started, not from when reading finished.
            playlistLoader.load(this, filename);

            // A cancel returns without setting a status; onHandleIntent checks the cancel flags and
            // reports it.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (!playlistLoader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;        // CANCELLED
            }

            // Example: maxAgeMillis 86,400,000 with the file timestamp 3,600,000 ms before timeNow
            // gives an age of one hour, which passes. A timestamp later than timeNow gives a
            // negative age, which also counts as stale.
            long fileAge = timeNow - playlistLoader.timestamp;
            if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                // Too old
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Create a Playlist object from the loaded file
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf only succeeds on enum names, and
     * setStatus only writes name() values.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(storageName, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(sharedPrefs_status))
            status = PlaylistStatus.valueOf(prefs.getString(sharedPrefs_status, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev661033.app964542.Radio257251.PlaylistManager.";
    }

    /**
     * Replaces the shared static playlist, which is what the next EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING plus an error broadcast. Success returns early with SAVED and a saved
     * broadcast. An IOException falls through to the same error tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                // Write the playlist file
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent saveBroadcast = new Intent();
                saveBroadcast.setAction(broadcast_PLAYLIST_SAVED);
                saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                saveBroadcast.putExtra(extra_FILENAME, filename);
                broadcastManager.sendBroadcast(saveBroadcast);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the preferences, so a broadcastError right after sees the new value.
     * commit() writes synchronously, so a getStoredStatus call that follows reads this status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(storageName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(sharedPrefs_status, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers call setStatus first. The
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(broadcast_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(extra_STATUS, status.name());
        if (filename != null)
            errorBroadcast.putExtra(extra_FILENAME, filename);
        if (playlistId != null)
            errorBroadcast.putExtra(extra_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers go through the stored status, not the instance field, so any component with a
     * context can call them.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStoredStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * broadcastManager is created here. Android runs onCreate before any onHandleIntent, so every
     * broadcast path has it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while SAVING, so a save in progress is not cancelled. The expander
     * is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Cancel a load or expand still in progress
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService runs this on its one worker thread, one intent at a time, in the order the
     * intents arrive.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_LOAD.equals(action)) {
                // PLAYLIST FILE IS BEING LOADED
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extra_FILENAME);
                // Defaults to one day when the extra is missing. createLoadIntent always sets 0,
                // which turns the age test off.
                long maxAge = intent.getLongExtra(extra_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
                // A null or empty filename is rejected before any loader is created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylistFile(filename, maxAge);
                    // This check runs after loadPlaylistFile returns. It catches the CANCEL flag
                    // as well as cancelled loaders or expanders, and its CANCELLED_LOADING
                    // replaces whatever status the load set.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                                  || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadBroadcast = new Intent();
                                loadBroadcast.setAction(broadcast_PLAYLIST_LOADED);
                                loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful load; a failed or
                                // cancelled load keeps the previous playlist.
                                currentPlaylist = playlist;
                                loadBroadcast.putExtra(extra_FILENAME, filename);
                                loadBroadcast.putExtra(extra_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadBroadcast);
                            }
                        } else {
                            Intent loadBroadcast = new Intent();
                            loadBroadcast.setAction(broadcast_PLAYLIST_NOT_LOADED);
                            loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set in loadPlaylistFile, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                            loadBroadcast.putExtra(extra_STATUS, status.name());
                            loadBroadcast.putExtra(extra_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadBroadcast);
                        }
                    }
                }
            } else if (action_EXPAND.equals(action)) {
                // PLAYLIST FILE IS BEING EXPANDED
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the shared playlist, so a concurrent setCurrentPlaylist
                // does not change the input partway through.
                Playlist unexpandedPlaylist = currentPlaylist;
                String unexpandedPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (unexpandedPlaylist != null) {
                    unexpandedPlaylistId = unexpandedPlaylist.id;
                    // Every resource id defaults to 0 when its extra is missing, so callers must
                    // supply all four as string-array resource ids.
                    int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(extra_FILENAME);
                    // True only when the flag extra is set and the filename is not empty. A null
                    // filename still passes this test, and savePlaylist then ends with
                    // ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts is reported without reading
                    // any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        if (unexpandedPlaylist != null) {
                            Resources rsrcs = getResources();
                            if (rsrcs != null) {
                                // The expander reuses the original playlist's id and folder, and
                                // the next lines copy its author, link, description and image URL,
                                // so the expanded playlist keeps that metadata.
                                playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);
                                if (playlistExpander != null) {
                                    String[] filePaths = rsrcs.getStringArray(filesResId);
                                    String[] titles = rsrcs.getStringArray(titlesResId);
                                    String[] descriptions = rsrcs.getStringArray(descriptionsResId);
                                    String[] trackTypeStrings = rsrcs.getStringArray(trackTypesResId);
                                    playlistExpander.author = unexpandedPlaylist.author;
                                    playlistExpander.link = unexpandedPlaylist.link;
                                    playlistExpander.description = unexpandedPlaylist.description;
                                    playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
                                    expandedPlaylist = playlistExpander.expand(filePaths, titles, descriptions, trackTypeStrings).build();
                                }
                            }
                        }
                    }
                    // A cancel during expand() is detected only after it returns. In that case the
                    // expanded result is dropped and currentPlaylist stays unchanged.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist is
                        // replaced only after this.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent loadBroadcast = new Intent();
                            loadBroadcast.setAction(broadcast_PLAYLIST_EXPANDED);
                            loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            loadBroadcast.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(loadBroadcast);
                        }
                        // The save runs on this same worker thread. The stored status therefore
                        // moves on from EXPANDED to SAVED or ERROR_SAVING before the next intent
                        // runs.
                        if (saveExpandedPlaylist)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast has neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (action_SAVE.equals(action)) {
                // PLAYLIST FILE IS BEING saved
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(extra_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (action_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the queued work. CANCEL flags the
     * running loader and expander at once and calls stopSelf. super still queues the intent, and
     * when onHandleIntent reaches it, that method does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_CANCEL.equals(action)) {
                // ANY CURRENT ACTIVITY IS BEING CANCELED
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
