/*
 * Background service that loads, expands and saves a playlist on request, and reports each outcome
 * through local broadcasts. Queued intents are handled one at a time on the worker thread by
 * onHandleIntent. A CANCEL intent is acted on at once in onStartCommand, which sets the cancelled
 * flag and cancels the active loader or expander. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static is* helpers can check progress from any
 * component. The static currentPlaylist links the actions: LOAD and EXPAND replace it, and EXPAND
 * and SAVE read it, so an EXPAND or SAVE needs an earlier load or a call to setCurrentPlaylist.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app964542.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app964542.Playlist.PlaylistLoader;
import com.mivorio.dev661033.app964542.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257262_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides use them. broadcastError and
     * PLAYLIST_NOT_LOADED read this in-memory status, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load or save; onStartCommand and onDestroy mark it CANCELLED to stop a
     * running load.
     */
    private volatile PlaylistLoader playlistLoader;

    /**
     * Set for each EXPAND; calling cancel() on it is how a CANCEL or onDestroy interrupts an
     * expansion.
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL and never cleared in this class, so later LOAD or EXPAND requests with valid
     * input that reach the same service instance end as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all instances and the static accessors; it is the input of EXPAND and SAVE and the
     * output of LOAD and EXPAND.
     */
    private static Playlist currentPlaylist;

    public Radio257262_PlaylistManager()
    {
        super("Radio257262_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the age check in loadPlaylist, so a playlist of any age counts as
     * FRESH.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.action.LOAD", null, context, Radio257262_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
     * On cancel the status stays as the caller set it; on failure it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String internalFileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the age compares the saved timestamp with the time the
                // request started.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, internalFileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageOfLoadedPlaylistMilliSecs = currentTimeMillis - playlistLoader.timestamp;
                    // A max age of 0 or less accepts any age; otherwise the age must lie in
                    // 0..maxAge. With the 24-hour default of 86,400,000 ms, a playlist saved 2
                    // hours earlier (age 7,200,000) is FRESH and one saved 25 hours earlier is
                    // STALE. A timestamp later than now gives a negative age and is also STALE.
                    if (maxAgeMilliSecs <= 0 || (ageOfLoadedPlaylistMilliSecs >= 0 && ageOfLoadedPlaylistMilliSecs <= maxAgeMilliSecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it learns of the playlist even if the request then ends
                        // as CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed()) {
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
     * Reads the status that setStatus persisted, so components outside the service can see it
     * without binding. With no stored value it returns UNKNOWN; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.";
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String internalFileName) {
        boolean error = true;
        // A null playlist or a null or empty file name skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && internalFileName != null && !"".equals(internalFileName)) {
            // Set again here because EXPAND calls this method directly; the SAVING status also
            // stops onDestroy from marking this loader cancelled during the save.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, internalFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", internalFileName);
                broadcastManager.sendBroadcast(broadcast);
                // Cleared only after the file is written and the success broadcast is sent; an
                // IOException leaves it true.
                error = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(internalFileName, null);
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * getStatus in another component sees the new value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Carries the current status field, so call it after the failure status is set; the file name
     * and playlist id are added only when they are not null.
     */
    private void broadcastError(String internalFileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
        if (internalFileName != null) {
            broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", internalFileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every broadcast goes through it;
        // LocalBroadcastManager delivers only within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown a running load is marked cancelled unless a save is in progress, and a
        // running expansion is cancelled, so the checks after loading and expanding report a
        // cancellation.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
                // A missing max-age extra falls back to 24 hours (86,400,000 ms); createLoadIntent
                // always sets 0, which turns off the age check.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 1000 * 60 * 60);
                // A null or empty file name fails at once with ERROR_LOADING; when the name is
                // null, the error broadcast has no file name extra.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a CANCEL that arrives after
                    // loading succeeded still ends as CANCELLED_LOADING and leaves currentPlaylist
                    // unchanged.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the input for later EXPAND and SAVE
                            // requests.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", playlistFileName);
                            broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Reached for a stale, missing or failed load, or when the loader returned
                        // no playlist; the status extra, as loadPlaylist left it, lets receivers
                        // tell these cases apart.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", playlistFileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever LOAD or setCurrentPlaylist left; with no playlist
                // there is nothing to expand.
                Playlist partialPlaylist = currentPlaylist;
                if (partialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String partialPlaylistId = partialPlaylist.id;
                    // All four resource ids default to 0, which is not a valid resource id and
                    // which getStringArray rejects, so the caller must pass each one.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String expandedPlaylistFileName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
                    // An empty file name turns the save off, but a null one does not; savePlaylist
                    // then rejects it and reports ERROR_SAVING after a successful expansion.
                    final boolean saveAfterExpanding = !"".equals(expandedPlaylistFileName) && intent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                    Playlist expandedPlaylist = null;

                    // A CANCEL received before expansion starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    }
                    else if (partialPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the id and folder, and the lines below copy the
                            // rest of the metadata, so the expanded playlist keeps the partial
                            // playlist's id, title and links.
                            playlistExpander = new PlaylistExpander(partialPlaylist.id, partialPlaylist.folder);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.playlistLoadUrl = partialPlaylist.playlistLoadUrl;
                                playlistExpander.imageUrl = partialPlaylist.imageUrl;
                                playlistExpander.title = partialPlaylist.title;
                                playlistExpander.link = partialPlaylist.link;
                                // The four resource arrays go to expand, and build returns the
                                // expanded playlist that replaces the partial one below.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion takes priority over a built result, so the
                    // expanded playlist is dropped and currentPlaylist stays the partial one.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs on this same worker thread, so EXPANDED is soon replaced by
                        // SAVING and then by SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedPlaylistFileName);
                        }
                    }
                    else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist LOAD, EXPAND or setCurrentPlaylist last stored.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing. onStartCommand will get called first.
            }
        }
    }

    /**
     * A cancel command is handled directly in onStartCommand(Intent intent, int flags, int startId)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257262.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled here because onStartCommand runs on the main thread as soon as the
                // intent arrives, while onHandleIntent would only see CANCEL after the queued work
                // it is meant to stop.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service, after which onDestroy also cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
