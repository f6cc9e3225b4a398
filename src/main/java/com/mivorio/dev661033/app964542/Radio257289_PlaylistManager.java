/*
 * Runs playlist work on a background worker. Intents for LOAD, EXPAND, SAVE and CANCEL arrive one
 * at a time in onHandleIntent, which loads a stored playlist, expands the cached playlist with
 * track arrays from string-array resources, or writes that playlist to a file. Each step records a
 * PlaylistStatus in a field and in private shared preferences, so other components can check
 * progress through the static status helpers, and each reports its outcome as an in-process
 * broadcast. The static loadedPlaylist cache links the actions: LOAD fills it, EXPAND reads and
 * replaces it, and SAVE writes it out. CANCEL is acted on in onStartCommand, which flags the
 * running loader and expander.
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

public class Radio257289_PlaylistManager extends IntentService
{
    /**
     * Each action string is the shared prefix plus a suffix; onStartCommand and onHandleIntent
     * compare the incoming action against these with equals.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Sent when loading, expanding or saving fails or is cancelled
    private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Broadcasts are sent when a playlist is loaded, not loaded, expanded, or saved
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys are fixed literals that don't use getActionPrefix, so senders and receivers of
     * these intents must use exactly these strings.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored in this preferences file under PREF_STATUS, so the static helpers can
     * read it without a reference to the running service.
     */
    private static final String PREFERENCES_FILENAME = "com.mivorio.dev661033.app964542.Radio257289.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Builds a LOAD intent aimed directly at this service class.
     */
    static Intent createLoadIntent(Context packageContext, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio257289_PlaylistManager.class);
        intent.putExtra(Radio257289_PlaylistManager.EXTRA_FILENAME, filename);

        // A max age of 0 accepts the stored playlist however old it is
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Loads the playlist from the given file; returns null if it is stale, missing or could not be read.
    private Playlist loadPlaylist(String filename, long max_age_millisecs)
    {
        // The result stays null on every path except a successful load that passes the age check.
        Playlist playlist = null;

        Playlist.PlaylistLoader pll = new Playlist.PlaylistLoader();

        // Kept in the volatile field so that onStartCommand and onDestroy, on the main thread, can
        // mark this loader cancelled while load runs.
        playlistLoader = pll;

        if (pll == null)
        {
            return playlist;
        }

        try
        {
            // Taken before load starts, so the age check measures from when loading began.
            long start_millisec = System.currentTimeMillis();
            pll.load(this, filename);

            // A cancelled load returns null and leaves the status unchanged; onHandleIntent
            // decides what to report. A failed one sets ERROR_LOADING.
            if (pll.isCancelled() || pll.hasFailed())
            {
                if (pll.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // The age is the start time minus the loader's timestamp. For example, with the
            // default max age of 86400000 ms and a timestamp 90000000 ms before the start, the age
            // of 90000000 exceeds the limit, so the status is STALE. A timestamp later than the
            // start gives a negative age, which is also STALE.
            long elapsed_millisec = start_millisec - pll.timestamp;
            // A max age of 0 or less skips the age check completely.
            if (max_age_millisecs > 0)
            {
                if (elapsed_millisec < 0 || elapsed_millisec > max_age_millisecs)
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            playlist = pll.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // The audio service is told before onHandleIntent caches the playlist and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        }
        catch (FileNotFoundException fnfe)
        {
            // A missing file gets its own NOT_FOUND status instead of ERROR_LOADING, and the
            // NOT_LOADED broadcast carries it as EXTRA_STATUS.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException ioe)
        {
            // Other I/O failures fall through to the ERROR_LOADING status below.
            ioe.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
    }

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent assigns it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only a CANCEL intent in onStartCommand sets this; LOAD and EXPAND check it to report a
     * cancelled status.
     */
    private volatile boolean cancelled;

    // convenience method
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    // convenience method
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // Reads the stored status, so the answer reflects the last setStatus call made by any
        // instance of the service.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // convenience method
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * In-memory copy of the status; broadcastError and the NOT_LOADED broadcast read this field,
     * not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus outstatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, /*MODE_PRIVATE*/ 0);
        // With no stored key, the result stays UNKNOWN.
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            String status_name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            outstatus = PlaylistStatus.valueOf(status_name);
        }
        return outstatus;
    }

    public Radio257289_PlaylistManager()
    {
        // The name labels the worker thread that IntentService creates.
        super("Radio257289_PlaylistManager");
    }

    // Last loaded or expanded playlist
    private static Playlist loadedPlaylist;

    /**
     * Static, so the cached playlist outlives a single service instance and other code in the
     * process can read it.
     */
    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Lets other code seed the cache that EXPAND and SAVE read.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Public and static because the action constants above are built from it while the class is
     * initialised.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev661033.app964542.Radio257289.PlaylistManager.";
    }

    /**
     * Holds the current loader, whether it is loading or saving, so a cancel or onDestroy can
     * reach it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private void savePlaylist(Playlist pl, String filename)
    {
        // Missing input is reported at once as ERROR_SAVING with an error broadcast, and no file
        // is written.
        if (pl == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist to save and is published in playlistLoader; onDestroy
        // leaves it alone while the status is SAVING.
        Playlist.PlaylistLoader pll = new Playlist.PlaylistLoader(pl);
        playlistLoader = pll;

        if (pll == null)
        {
            return;
        }

        try
        {
            pll.save(this, filename);
            // SAVED is recorded before the broadcast, so receivers that call getStatus see the
            // final state.
            setStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();
            savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(savedIntent);
            return;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }

        // Reached only when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    /**
     * Assigned in onCreate; every broadcast here needs onCreate to have run first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Updates the field, then stores the name with commit, which writes synchronously, so a
     * getStatus call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, /*MODE_PRIVATE*/ 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, s.name());
                editor.commit();
            }
        }
    }

    @Override public void onCreate()
    {
        super.onCreate();

        // Get a "local" broadcaster so that other components within our package can receive broadcasts
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // When the service is destroyed, a running load is marked cancelled but a save in progress
        // is not.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            {
                // Setting the state directly is enough; loadPlaylist sees it through isCancelled
                // once load returns.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Every error broadcast carries the current status name, so receivers can tell a failure from
     * a cancellation; the filename and playlist ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Send the status across
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        // If known, send the filename across
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        // If known, send the playlistId across
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            ////////////////////////////////////////////////////////////////////////////////
            //  LOAD
            ////////////////////////////////////////////////////////////////////////////////
            {
                // Set the initial status
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 24 hours; createLoadIntent always
                // passes 0, which turns the age check off.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, /*24h*/ 86400000);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null for a stale, missing, failed or cancelled load; in every case
                // except cancellation the status is already set.
                Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                // Note that loadPlaylist sets the status

                // Were we cancelled while loading?
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    // A cancel through the flag, the loader or the expander overrides whatever
                    // status loadPlaylist set, even after a successful load, and nothing is
                    // cached.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Only a non-null playlist is cached and announced, with its filename and ID.
                if (playlist != null)
                {
                    // Successful load; broadcast this...
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Cache the loaded playlist
                    loadedPlaylist = playlist;

                    // Send the filename across
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(loadedIntent);
                    return;
                }

                // A null playlist that was not cancelled is announced as NOT_LOADED, carrying
                // STALE, NOT_FOUND or ERROR_LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Send the status across
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

                // Send the filename across
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }
        }

        if (ACTION_EXPAND.equals(action))
        {
            ////////////////////////////////////////////////////////////////////////////////
            //  EXPAND
            ////////////////////////////////////////////////////////////////////////////////
            {
                // EXPANDING is recorded first, so isExpanding and isLoadingOrExpanding report it
                // while the work runs.
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static cache once; the rest of EXPAND works on this snapshot.
                Playlist loaded_playlist = loadedPlaylist;

                if (loaded_playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = loaded_playlist.id;

                Playlist playlist = null;

                // The resource IDs default to 0, which names no resource, so getStringArray below
                // needs all four IDs from the sender.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename leaves saving on; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if ("".equals(filename))
                {
                    // An empty filename disables saving
                    saveAfterExpanding = false;
                }

                // A cancel that arrived before expansion stops the work here with
                // CANCELLED_EXPANDING.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loaded_playlist.id);
                    playlist = null;
                    return;
                }
                else if (loaded_playlist != null)
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        // Published in the volatile field before expansion, so a CANCEL handled in
                        // onStartCommand can reach it.
                        playlistExpander = new Playlist.PlaylistExpander(loaded_playlist.id, loaded_playlist.folder);

                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Pass on metadata
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // Metadata that the resource arrays don't supply is copied from the
                            // loaded playlist, so the expanded playlist keeps it.
                            expander.description = loaded_playlist.description;
                            expander.category = loaded_playlist.category;
                            expander.author = loaded_playlist.author;
                            expander.imageUrl = loaded_playlist.imageUrl;
                            // The expander, created from the loaded playlist's ID and folder,
                            // expands the four arrays, then build produces the new playlist.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion takes priority over a built result, which is then
                // thrown away.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Reached when no playlist was built, for example when getResources returned null.
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Set status to "expanded" before we start saving
                setStatus(PlaylistStatus.EXPANDED);

                // The audio service gets the expanded playlist; the cache switches to it just
                // below.
                AudioService.onPlaylistExpanded(playlist);

                // Successful expansion; broadcast this and cache the expanded playlist...
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Cache the expanded playlist
                loadedPlaylist = playlist;

                // Send the playlistId across
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                // This broadcast goes out before any save, so receivers may get PLAYLIST_EXPANDED
                // followed by PLAYLIST_SAVED or an error for the same playlist.
                broadcaster.sendBroadcast(expandedIntent);

                // savePlaylist sets SAVING itself, replacing EXPANDED.
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, filename);
                    return;
                }

                return;
            }
        }

        if (ACTION_SAVE.equals(action))
        {
            ////////////////////////////////////////////////////////////////////////////////
            //  SAVE
            ////////////////////////////////////////////////////////////////////////////////
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the cache is empty or the
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
        }

        if (ACTION_CANCEL.equals(action))
        {
            ////////////////////////////////////////////////////////////////////////////////
            //  CANCEL
            ////////////////////////////////////////////////////////////////////////////////
            {
                // Handled in onStartCommand
                return;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the work in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                ////////////////////////////////////////////////////////////////////////////////
                //  CANCEL
                ////////////////////////////////////////////////////////////////////////////////
                {
                    // The flag catches a cancel that arrives before the loader or expander exists;
                    // the direct calls reach one that is already running.
                    cancelled = true;
                    if (playlistLoader != null)
                    {
                        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (playlistExpander != null)
                    {
                        playlistExpander.cancel();
                    }
                    stopSelf();
                }
            }
        }

        // Every intent, CANCEL included, is passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
