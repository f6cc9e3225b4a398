/*
 * Loads, expands and saves a playlist one intent at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD
 * reads a file through loadPlaylist, EXPAND builds a new playlist from four string-array resources
 * plus the current playlist's metadata, and SAVE writes the current playlist through savePlaylist.
 * Every step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * which readStatus and the is* helpers read back. CANCEL is acted on in onStartCommand on the main
 * thread, which marks the loader or expander that the worker is using.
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

public class Radio257233_PlaylistManager extends IntentService {
    /**
     * An {@link android.app.IntentService} subclass for handling asynchronous
     * task requests in a service on a separate handler thread.
     * <p/>
     */

    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker writes it;
     * broadcastError copies its name into the error broadcast, so it must be set before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Both fields are written by the worker and cancelled from the main thread by onStartCommand
     * and onDestroy; loader holds the object for a load or for a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and cleared nowhere in this file, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Prefix shared by the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        // The action and broadcast strings below are written out in full but begin with this text;
        // the extra keys use a different prefix.
        return "com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.";
    }

    /**
     * Status.
     */

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing was stored yet; a stored value must be a PlaylistStatus
        // name, because valueOf throws IllegalArgumentException otherwise, and updateStatus writes
        // only name() values.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.mivorio.dev661033.app964542.Radio257233.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call made after this
     * returns sees the new value.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
                "com.mivorio.dev661033.app964542.Radio257233.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as both loading here and saving in isSaving, so during an expand isLoading,
     * isExpanding and isSaving all return true.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Current playlist.
     */

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Loading of playlists.
     */

    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the age check in loadPlaylist; an intent built elsewhere
        // without this extra gets 86400000 ms (one day) in onHandleIntent.
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.action.LOAD", null, context, Radio257233_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, fails, is too old or throws, and sets the status in
     * every case except cancellation. On success it sets FRESH and notifies AudioService before
     * onHandleIntent makes the playlist current.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                long time = System.currentTimeMillis();
                loader.load(this, filename);

                // Cancelled reads return null and leave the status as the caller set it. Failed
                // reads return null with ERROR_LOADING.
                if (loader.isCancelled()) {
                    return playlist;
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: with time 10000, timestamp 4000 and max age 5000, age is 6000, which
                // exceeds 5000, so the result is STALE. A timestamp later than time gives a
                // negative age, which also counts as stale.
                long age = time - loader.timestamp;
                if (maxAgeMilliSecs > 0l && (age < 0l || age > maxAgeMilliSecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                updateStatus(errorStatus);
            }
        }
        return playlist;
    }


    /**
     * Saving of playlists.
     */

    private void savePlaylist(final Playlist playlist, final String filename) {
        // The status is set before broadcastError because the broadcast carries status.name().
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // Reusing the loader field means onDestroy sees status SAVING and leaves this loader
        // alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            boolean success = false;
            try {
                loader.save(this, filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (success) {
                updateStatus(PlaylistStatus.SAVED);

                /* Report result via broadcast. */
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            } else {
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Errors.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Every caller sets the status first, since it is the only description of the failure in
        // this broadcast; the filename and playlist id extras are added only when given.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Service lifecycle methods.
     */

    public Radio257233_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Radio257233_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, which Android sets up here
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when no save is in progress; an expander that is
        // pending or running is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so a CANCEL takes effect on a load or expand already running on
        // the worker. The intent still goes to super, which queues it like any other; the CANCEL
        // branch of onHandleIntent then does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so a bad request passes
                // briefly through LOADING before ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Tested before the null check because a cancelled read also returns null but
                // leaves the status at LOADING; this branch turns it into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist gets the one named by PLAYLIST_ID.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Expansion works on the current playlist; with none set the result is
                // ERROR_EXPANDING and an error broadcast with no id.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;

                    // Each of the four ids must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for an unknown id and
                    // nothing here catches it.
                    int filesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
                    // Example: a null filename with the flag true gives save true, because only
                    // the empty string is excluded; savePlaylist then rejects the null with
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        /* Expand into playlist. */
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes the current id and folder, and the lines below
                            // copy description, album, author and image URL, so the built playlist
                            // keeps the current playlist's metadata.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                String[] filesAry = res.getStringArray(filesResId);
                                String[] titlesAry = res.getStringArray(titlesResId);
                                String[] descsAry = res.getStringArray(descsResId);
                                String[] trackTypesAry = res.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.album = currentPlaylist.album;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;

                                playlist = expander.expand(filesAry, titlesAry, descsAry, trackTypesAry).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else if (playlist != null) {
                        /* Successfully expanded. */
                        updateStatus(PlaylistStatus.EXPANDED);

                        // This receives the expanded playlist, which becomes current just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set as current before broadcasting, the same order as for LOAD.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving follows the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, and a second broadcast reports
                        // the save.
                        if (save) {
                            /* Save after expanding. */
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or an empty filename
                // ends in ERROR_SAVING and an error broadcast.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.mivorio.dev661033.app964542.Radio257233.PlaylistManager.action.CANCEL".equals(action)) {
                /* Do nothing. */
            }
        }
    }
}
