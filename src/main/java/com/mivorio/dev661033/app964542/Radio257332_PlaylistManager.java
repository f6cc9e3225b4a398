/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step is stored through
 * setStatus both in a field and in shared preferences, so other components can poll the stored
 * status with the static is… helpers even when no instance is running. Loading reads a file
 * through Playlist.PlaylistLoader, may reject it by age, and stores the result in the static
 * currentPlaylist. Expanding and saving then work on that stored playlist. A cancel request is
 * acted on in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading or expanding returns.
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

public class Radio257332_PlaylistManager extends IntentService {

    /**
     * Holds the actions this service accepts and the broadcast actions it sends. All of them share
     * actionPrefix, which getActionPrefix exposes so receivers can match on it.
     */
    static class IntentType {
        static final String actionPrefix = "com.mivorio.dev661033.app964542.Radio257332.PlaylistManager.";
        static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
        static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
        static final String ACTION_LOAD = actionPrefix + "action.LOAD";
        static final String ACTION_SAVE = actionPrefix + "action.SAVE";

        static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
        static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
        static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
        static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
        static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    }

    static class ExtraType {
        static final String extraPrefix = "com.mivorio.dev661033.app964542.PlaylistManager.extra.";
        static final String
                DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID",
                FILENAME = extraPrefix + "FILENAME",
                FILES_RES_ID = extraPrefix + "FILES_RES_ID",
                MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS",
                PLAYLIST_ID = extraPrefix + "PLAYLIST_ID",
                STATUS = extraPrefix + "STATUS",
                SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING",
                TITLES_RES_ID = extraPrefix + "TITLES_RES_ID",
                TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    }

    /**
     * A preferences file that holds one string under PREFERENCE_STATUS, the name of the last
     * PlaylistStatus. setStatus writes it and readStatus reads it.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app964542.Radio257332.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because only positive ages are
     * checked. An ACTION_LOAD intent without this extra falls back to 86400000 ms in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(IntentType.ACTION_LOAD, null, context, Radio257332_PlaylistManager.class);
        intent.putExtra(ExtraType.FILENAME, filename);
        intent.putExtra(ExtraType.MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Goes by the stored status, not by any running work. The value stays until the next setStatus
     * call, so it can describe a run that has already ended.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return (state == PlaylistStatus.LOADING) || (state == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return (state == PlaylistStatus.SAVING) || (state == PlaylistStatus.EXPANDING);
    }

    /**
     * currentPlaylist is static, so it outlives each service instance. Expand and save read it on
     * the worker thread.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These fields are written on the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread. volatile makes each write visible across those threads. status
     * holds the same value as the stored preference and is the value that broadcasts report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by ACTION_CANCEL in onStartCommand. onHandleIntent checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public Radio257332_PlaylistManager() {
        super("Radio257332_PlaylistManager");
    }

    /**
     * Returns the loaded playlist, or null with the reason left in status. A failed loader gives
     * ERROR_LOADING, an age check failure gives STALE, FileNotFoundException gives NOT_FOUND and
     * any other IOException gives ERROR_LOADING. A cancelled loader leaves the status as LOADING.
     * On success the status becomes FRESH and AudioService is told before the playlist is
     * returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return playlist;

        long now;
        PlaylistStatus state;
        try {
            // The time is taken before load runs, so time spent reading the file does not count
            // toward the age.
            now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;

            long playlistTime = playlistLoader.timestamp;
            // Example: with maxAge 86400000 and a timestamp 100000 ms before now, age is 100000
            // and the playlist is accepted. A timestamp later than now gives a negative age, which
            // is treated as STALE.
            long age = now - playlistTime;

            if (maxAge > 0) {
                // There's a maximum age. Check it. Should be non-negative and within range.
                if ((age < 0) || (age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            playlist = playlistLoader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException exception) {
            state = PlaylistStatus.NOT_FOUND;
            setStatus(state);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            state = PlaylistStatus.ERROR_LOADING;
            setStatus(state);
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. A successful save broadcasts BROADCAST_PLAYLIST_SAVED and returns early, so the
     * error steps at the end run only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            error = true;
        }

        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the loader in the field makes it visible to onDestroy. onDestroy leaves the
            // loader alone while the status is SAVING, so a save in progress is not cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(IntentType.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(ExtraType.FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first and then written with commit, which is synchronous. Once this
     * returns, readStatus from any thread sees the new value.
     */
    private void setStatus(PlaylistStatus state) {
        status = state;

        SharedPreferences prefs = null;
        SharedPreferences.Editor editor = null;

        prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) editor = prefs.edit();
        if (editor != null) {
            editor.putString(PREFERENCE_STATUS, state.name());
            editor.commit();
        }
    }

    /**
     * The broadcast carries the current status, so callers set the failure status before calling
     * this. A null filename or playlistId is simply left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(IntentType.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ExtraType.STATUS, status.name());
        if (null != filename)
            broadcastIntent.putExtra(ExtraType.FILENAME, filename);
        if (null != playlistId)
            broadcastIntent.putExtra(ExtraType.PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws on a name that is not a PlaylistStatus
     * constant, so renaming a constant breaks statuses already saved.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFERENCE_STATUS))
            state = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return state;
    }

    private static Playlist currentPlaylist = null;

    public static String getActionPrefix() {
        return IntentType.actionPrefix;
    }

    /**
     * The broadcast manager is created here, before any onHandleIntent call needs it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is running, the loader is not cancelled, so the file write can finish. A
     * pending or running expander is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (IntentType.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(ExtraType.FILENAME);
                // Without the extra, playlists older than 86400000 ms are rejected as STALE.
                final long maxAge = intent.getLongExtra(ExtraType.MAX_AGE_MILLISECS, 86400000);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns, so this CANCELLED_LOADING replaces
                    // whatever status loading set. The playlist is then dropped even if it loaded.
                    if (cancelled ||
                            ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // The status sent here is the one loadPlaylist left behind, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why the load failed.
                    if (null == playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(IntentType.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(ExtraType.STATUS, status.name());
                        broadcastIntent.putExtra(ExtraType.FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }

                    if (null != playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(IntentType.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist changes only on success, so a failed load keeps the
                        // playlist that was there before.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(ExtraType.FILENAME, filename);
                        broadcastIntent.putExtra(ExtraType.PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (IntentType.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentList = Radio257332_PlaylistManager.getCurrentPlaylist();
                if (null == currentList) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured here so the error broadcasts below can name the list.
                String currentListId = currentList.id;

                // A missing extra yields 0. Each id is passed to Resources.getStringArray, which
                // throws Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(ExtraType.FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(ExtraType.TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(ExtraType.DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(ExtraType.TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(ExtraType.FILENAME);
                // Example: filename "" gives false whatever the flag says. A missing filename
                // (null) passes this test, so with the flag set, savePlaylist later rejects it
                // with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename);
                saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(ExtraType.SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentList.id);
                    return;
                } else if (currentList != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the current list's id and folder, and the header
                        // fields are copied over so the expanded list keeps them.
                        playlistExpander = new Playlist.PlaylistExpander(currentList.id, currentList.folder);
                        if (playlistExpander != null) {
                            String [] fileNames = resources.getStringArray(filesResId);
                            String [] titles = resources.getStringArray(titlesResId);
                            String [] descriptions = resources.getStringArray(descriptionsResId);
                            String [] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.title = currentList.title;
                            playlistExpander.author = currentList.author;
                            playlistExpander.description = currentList.description;
                            playlistExpander.imageUrl = currentList.imageUrl;
                            playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the null result, so a cancelled expand reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentListId);
                } else if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentListId);
                } else {
                    // AudioService is told and the broadcast is sent before any save. A save after
                    // expanding then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (null != playlist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(IntentType.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(ExtraType.PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
            } else if (IntentType.ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent reaches the queue, not
                // when it was sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio257332_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(ExtraType.FILENAME));
            } else if (IntentType.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
     * work is still running instead of waiting behind it. The cancel intent still goes to super
     * and reaches onHandleIntent, where it does nothing. stopSelf asks the service to stop, and
     * onDestroy cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (IntentType.ACTION_CANCEL.equals(action)) {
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
