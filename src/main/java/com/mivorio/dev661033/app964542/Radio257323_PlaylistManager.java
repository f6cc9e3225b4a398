/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, reports each
 * outcome through local broadcasts, and keeps the latest status both in a field and in private
 * shared preferences, so static helpers such as readStatus can query it from other components.
 * onHandleIntent dispatches on the action: LOAD reads a file through loadPlaylist under an age
 * limit, EXPAND builds a new playlist from the current one plus resource string arrays, and SAVE
 * writes the current playlist through savePlaylist. These steps share the static currentPlaylist:
 * LOAD and EXPAND replace it on success, and SAVE and EXPAND read it. CANCEL is handled in
 * onStartCommand on the main thread; it sets a flag and cancels the active loader or expander,
 * which the worker checks after its step.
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

public class Radio257323_PlaylistManager extends IntentService
{

    /**
     * Name of the private preferences file that holds the persisted status under the key STATUS;
     * setStatus writes it and readStatus reads it, so both must use this same name.
     */
    private final static String PREFERENCES_NAME = "com.mivorio.dev661033.app964542" + ".Radio257323.PlaylistManager";
    /**
     * In-memory copy of the last value given to setStatus; broadcasts copy its name into
     * EXTRA_STATUS, and onDestroy reads it from the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save, and volatile so that cancellation from onStartCommand
     * or onDestroy on the main thread reaches the loader the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when a CANCEL intent arrives; the LOAD and EXPAND paths check it so they report a
     * cancellation instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    @Override
    public void onCreate() {
        super.onCreate();
        // Every result and error broadcast goes through this manager, so it has to exist before
        // onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is left to finish; an
        // expander that is pending or running is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            // cancel loading any playlist except one that's being saved
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }


    /**
     * IntentService uses this name for its worker thread; Android needs the public no-argument
     * constructor to create the service.
     */
    public Radio257323_PlaylistManager() {
        super("Radio257323_PlaylistManager");
    }


    /**
     * Returns a playlist only when the file loaded and is fresh enough. Otherwise it returns null
     * and leaves status at STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled,
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // playlist was loaded
                    long lastModified = loader.timestamp;
                    long age = now - lastModified;
                    // A maxAgeMillis of zero or less turns the age check off. Otherwise the file
                    // timestamp must not lie in the future and must be at most maxAgeMillis old.
                    // Example: with a limit of 86,400,000 ms and a timestamp 3,600,000 ms before
                    // now, the age is 3,600,000 and the playlist is FRESH; a timestamp ahead of
                    // now gives a negative age and leads to STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it as current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
     * Puts a max age of 0, so the loaded file is accepted however old it is; an intent without
     * this extra would fall back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Radio257323_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws on a string that is not a
     * constant name, but setStatus only ever stores value.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Replaces the shared playlist that a later EXPAND or SAVE will read.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }



    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * Reads the persisted status, so the answer reflects the last setStatus call even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
            return true;

        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
            return true;

        }
        return false;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent processes intents one at a time, so a
            // queued CANCEL would only run after the job it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // cancel the loading and/or building of any playlist
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                this.stopSelf();
            }
        }

        // The intent is still queued, CANCEL included; onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any checks, so readers see it for the whole duration
                // of the load, including the empty-name error path.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the limit defaults to one day: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after loading, from three sources: the flag, the
                    // loader state and the builder state. Any one of them turns the outcome into
                    // CANCELLED_LOADING with an error broadcast, replacing both the loaded and the
                    // not-loaded broadcasts.
                    if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so a receiver that
                                // calls getCurrentPlaylist sees the new one.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, fileName);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        } else {
                            // Failed to load playlist from file.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name never reaches the loader and ends as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Resources res = null;
                String serializationFileName = null;
                // This local copy shadows the static field, so a setCurrentPlaylist call during
                // expansion cannot change the playlist being expanded.
                Playlist currentPlaylist = Radio257323_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    // resource ids of the string arrays holding the new items
                    int itemsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // if SAVE_AFTER_EXPANDING, serialize the expanded playlist
                    serializationFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // savePlaylist checks the name again for null and emptiness before writing.
                    boolean saveAfter = (!"".equals(serializationFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before the resources are read; an early cancel returns at once with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        res = getResources();
                        if (res != null) {
                            // Kept in a field so that onStartCommand and onDestroy can cancel the
                            // expansion while it is running.
                            playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (playlistBuilder != null) {
                                // Add items to the builder using string arrays from the resources
                                String[] files = res.getStringArray(itemsId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] types = res.getStringArray(typesId);
                                // Copy the settings of the current playlist
                                playlistBuilder.path = currentPlaylist.folder;
                                playlistBuilder.defaultTrackType = currentPlaylist.defaultTrackType;
                                playlistBuilder.description = currentPlaylist.description;
                                playlistBuilder.customUrls = currentPlaylist.customUrls;
                                // Build the playlist
                                playlist = playlistBuilder.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancelled builder discards even a built playlist and gives
                    // CANCELLED_EXPANDING. If no builder was made, for example when getResources
                    // returned null, the playlist stays null and the result is ERROR_EXPANDING.
                    if (playlistBuilder == null || !playlistBuilder.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before the shared playlist is replaced and
                            // EXPANDED is broadcast.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio257323_PlaylistManager.currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                            // if the save flag was specified, save the expanded list
                            if (saveAfter) {
                                savePlaylist(playlist, serializationFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever the shared playlist holds at this point; if it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = Radio257323_PlaylistManager.currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation was handled in onStartCommand
            }
        }
    }

    /**
     * The playlist is written through a new loader that wraps it. Because the loader is kept in
     * the field while the status is SAVING, onDestroy leaves it running. A null playlist, a null
     * or empty name, or an IOException all fall through to ERROR_SAVING with an error broadcast;
     * only success returns early, after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(resultIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field and the preferences are updated together; the synchronous commit makes the new
     * value visible to readStatus callers as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, value.name());
                editor.commit(); // written synchronously
            }
        }

    }

    /**
     * The broadcast carries the current status, so callers set the status first. The file name and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            resultIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * The broadcast action names below are built from this prefix, so a receiver can match them by
     * prefix.
     */
    public static String getActionPrefix() {
        return  "com.mivorio.dev661033.app964542" + ".Radio257323.PlaylistManager.";
    }

    /**
     * These action strings are private; createLoadIntent builds LOAD intents with them.
     */
    private final static String ACTION_LOAD = "com.mivorio.dev661033.app964542" + ".Radio257323.PlaylistManager.action.LOAD";
    private final static String ACTION_SAVE = "com.mivorio.dev661033.app964542" + ".Radio257323.PlaylistManager.action.SAVE";
    private final static String ACTION_EXPAND = "com.mivorio.dev661033.app964542" + ".Radio257323.PlaylistManager.action.EXPAND";
    private final static String ACTION_CANCEL = "com.mivorio.dev661033.app964542" + ".Radio257323.PlaylistManager.action.CANCEL";

    private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions: it lacks the Radio257323 segment.
     */
    private final static String EXTRA_FILENAME = "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.FILENAME";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * STATUS is only the key in the preferences file; broadcasts carry the status under
     * EXTRA_STATUS instead.
     */
    private final static String STATUS = "STATUS";
    private final static String EXTRA_STATUS = "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.PLAYLIST_ID";

}
