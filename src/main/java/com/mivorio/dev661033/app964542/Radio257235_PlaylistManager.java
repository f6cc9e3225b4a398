/*
 * Runs playlist load, expand and save requests one at a time on a background service thread and
 * reports each outcome to in-process receivers through local broadcasts. Each step records a
 * PlaylistStatus both in the instance and in SharedPreferences, so the static readStatus,
 * isLoading, isSaving and isExpanding helpers can answer from any context. A successful load or
 * expand replaces the static loadedPlaylist, which later EXPAND and SAVE requests use as their
 * input. A CANCEL intent is acted on in onStartCommand as soon as it arrives, by flagging the
 * running loader or expander, and each handler checks those flags when its work ends.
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
 * Service that queues playlist intents and handles them one after another in onHandleIntent.
 */
public class Radio257235_PlaylistManager extends IntentService
{
    /**
     * Static, so one playlist is shared by every instance and by
     * setLoadedPlaylist/getLoadedPlaylist callers; null until a load or expand succeeds.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Kept alongside the stored copy because broadcastError and the not-loaded broadcast read this
     * field, so persistStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;                 // Once set, this flag stays true forever after.
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and write these while
     * onHandleIntent may still be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Radio257235_PlaylistManager()
    {
        super("Radio257235_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose max age is 0, which makes loadPlaylist skip the staleness check;
     * without the extra, onHandleIntent would use one day instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadPlaylistIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio257235_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
        loadPlaylistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadPlaylistIntent;
    }

    /**
     * Returns null when cancelled, on loader error, when stale, when the file is not found, and on
     * IO failure. A loader cancel persists no status, so LOADING stays recorded; a loader error
     * persists ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxMillisecsOfAge)
    {
        // Local variable that shadows the static loadedPlaylist; onHandleIntent stores the result
        // in the static field itself.
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return loadedPlaylist;
        try
        {
            long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
            {
                if (loader.hasFailed()) persistStatus(PlaylistStatus.ERROR_LOADING);
                return loadedPlaylist;
            }
            // Age of the stored playlist, measured from the loader's timestamp.
            long elapsed = startTime - loader.timestamp;
            // Example: max age 86,400,000 and a timestamp 90,000,000 ms before startTime gives
            // STALE. A negative elapsed, meaning a timestamp after startTime, is also stale. A max
            // age of 0 or less skips the check.
            if (maxMillisecsOfAge > 0 && (elapsed < 0 || elapsed > maxMillisecsOfAge))
            {
                persistStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            }
            loadedPlaylist = loader.getPlaylist(this);
            persistStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist here, before onHandleIntent stores it and
            // sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(loadedPlaylist);
        }
        catch (FileNotFoundException e)
        {
            // A missing file is recorded as NOT_FOUND, which onHandleIntent reports as
            // PLAYLIST_NOT_LOADED instead of an error broadcast.
            persistStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            persistStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Works from any context because it reads only the shared preferences file, not this instance.
     * It returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored enum name
     * back through valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257235.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS"))
        {
            readStatus = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so senders and receivers must use the same prefix.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev661033.app964542.Radio257235.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist newlyLoadedPlaylist) {
        loadedPlaylist = newlyLoadedPlaylist;
    }

    /**
     * Saves the given playlist under filename. A null playlist or a null or empty filename records
     * ERROR_SAVING and sends an error broadcast without trying to write.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        persistStatus(PlaylistStatus.SAVING);
        // A loader wrapped around the given playlist does the writing; storing it in the field
        // lets onStartCommand flag it on CANCEL.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try
        {
            loader.save(this, filename);
            // SAVED is recorded before the broadcast, so a receiver that calls isSaving already
            // gets false.
            persistStatus(PlaylistStatus.SAVED);
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(playlistSavedIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends broadcast.ERROR carrying the current status field, plus the filename and playlist id
     * only when they are non-null.
     */
    private void broadcastError(String filename, String loadedPlaylistId)
    {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) playlistErrorIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
        if (loadedPlaylistId != null) playlistErrorIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylistId);
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    private void persistStatus(PlaylistStatus newStatus)
    {
        // The status is kept in this instance and also written to SharedPreferences, where the static
        // readers look it up.
        status = newStatus;
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257235.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor statusEditor = sharedPref.edit();
            if (statusEditor != null)
            {
                statusEditor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a static status read made after this method
                // returns sees the new value.
                statusEditor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These checks read only the stored status. EXPANDING counts as loading and also as saving,
     * since an expand may be followed by a save.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel unfinished loading and expanding, but not a save in progress.
        if (status != PlaylistStatus.SAVING)
        {
            // A loader that is pending or running is marked CANCELLED directly; loadPlaylist and
            // onHandleIntent then see isCancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, an active expander is cancelled even while the status is SAVING.
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        String action = intent.getAction();
        // LOAD records LOADING before anything else, so isLoading is true while the request runs.
        if ((this.getActionPrefix() + "action.LOAD").equals(action))
        {
            persistStatus(PlaylistStatus.LOADING);
            final int DAY_MILLISECS = 24 * 60 * 60 * 1000;
            String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
            // Example: an intent without the max-age extra gets 86,400,000 ms, so a playlist saved
            // more than one day earlier is STALE.
            long maxMillisecsOfAge = intent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", DAY_MILLISECS);
            if (filename == null || "".equals(filename))
            {
                persistStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxMillisecsOfAge);
            // The cancel check runs even when p is non-null, so a CANCEL that arrived during the
            // load overrides a playlist that was in fact loaded.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && (expander.isCancelled())))
            {
                persistStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (p != null)
            {
                if (p != null)
                {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on success; stale, missing or failed
                    // loads leave the previous one in place.
                    loadedPlaylist = p;
                    playlistLoadedIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                    playlistLoadedIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            }
            else
            {
                // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistLoadedIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
                playlistLoadedIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(playlistLoadedIntent);
            }
        }
        else if ((this.getActionPrefix() + "action.EXPAND").equals(action))
        {
            // EXPAND builds a fuller playlist from four string-array resources whose ids come from
            // the intent, using the currently loaded playlist for id, folder and metadata.
            persistStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            int filesArrayId = 0, titlesArrayId = 0, descriptionsArrayId = 0, trackTypesArrayId = 0;

            // Copied into a local so that a concurrent setLoadedPlaylist call cannot change the
            // playlist partway through this branch.
            Playlist playlist = loadedPlaylist;
            if (playlist != null)
            {
                playlistId = playlist.id;
                filesArrayId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesArrayId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsArrayId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesArrayId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            }
            else
            {
                persistStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
            // Saving needs both a non-empty filename and the SAVE_AFTER_EXPANDING flag. A null
            // filename still passes the first test, and savePlaylist then records ERROR_SAVING.
            boolean shouldSave = (!"".equals(filename)
                    && intent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            Resources resources = null;
            String[] filesArray = null, titlesArray = null, descriptionsArray = null, trackTypesArray = null;
            Playlist expandedPlaylist = null;

            // Once CANCEL has set cancelled, every later EXPAND on this instance ends here with
            // CANCELLED_EXPANDING.
            if (cancelled)
            {
                persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)
            {
                resources = getResources();
                if (resources != null)
                {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    if (expander == null) expandedPlaylist = null;
                    else
                    {
                        filesArray = resources.getStringArray(filesArrayId);
                        titlesArray = resources.getStringArray(titlesArrayId);
                        descriptionsArray = resources.getStringArray(descriptionsArrayId);
                        trackTypesArray = resources.getStringArray(trackTypesArrayId);
                        // The local copy pins this expander, because onStartCommand or onDestroy
                        // may act on the field while expand runs.
                        Playlist.PlaylistExpander currentExpander = expander;
                        currentExpander.description = playlist.description;
                        currentExpander.imageUrl = playlist.imageUrl;
                        currentExpander.author = playlist.author;
                        currentExpander.category = playlist.category;
                        expandedPlaylist = currentExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    }
                }
            }
            // Checking for a cancel first means an expansion cancelled midway is reported as
            // cancelled even if it built a playlist.
            if (expander != null && expander.isCancelled())
            {
                persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null)
            {
                persistStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, ahead of loadedPlaylist
                // being replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null)
                {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    playlistExpandedIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }
                // The save runs only after the EXPANDED broadcast, so the status moves EXPANDED,
                // then SAVING, then SAVED or ERROR_SAVING.
                if (shouldSave) this.savePlaylist(expandedPlaylist, filename);
            }
            else
            {
                persistStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ((this.getActionPrefix() + "action.SAVE").equals(action))
        {
            // SAVE writes whatever playlist is currently loaded; savePlaylist handles a null
            // playlist or a missing filename as a save error.
            persistStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
            this.savePlaylist(loadedPlaylist, filename);
        }
        else if ((this.getActionPrefix() + "action.CANCEL").equals(action))
        {
            // Cancelling is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread when each intent arrives, before the intent waits
        // in the queue, so a CANCEL takes effect while an earlier request is still running.
        if (intent != null)
        {
            if ((this.getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
            {
                cancelled = true;

                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // The CANCEL intent is still passed to super and queued; when onHandleIntent
                // reaches it, that branch does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
