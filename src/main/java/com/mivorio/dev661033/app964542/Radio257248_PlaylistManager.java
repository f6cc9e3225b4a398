/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static isLoading, isExpanding and isSaving
 * checks can read progress from any Context. The last loaded or expanded playlist is held in a
 * static field, and ACTION_EXPAND and ACTION_SAVE both work on it, so a load or a setLastPlaylist
 * call has to come first. Cancel requests arrive in onStartCommand on the main thread and only
 * flag the running loader or expander; the worker checks those flags after the work returns.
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

public class Radio257248_PlaylistManager extends IntentService {

    private static Playlist lastPlaylist;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds whichever loader ran last, including the one created for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared, so it applies to every request this instance
     * handles afterwards.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio257248_PlaylistManager()
    {
        super("Radio257248_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot, the same name
        // setStatus writes to; with no STATUS key stored yet the result is UNKNOWN.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length()-1), MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after this sees the new value.
                editor.commit();
            }
        }
    }

    static final String EXTRA_PREFIX = "com.mivorio.dev661033.app964542.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

    static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.";
    static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";

    static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257248_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the freshness check in loadPlaylist, so this intent accepts a
        // playlist file of any age; an intent sent without this extra gets a one-day limit
        // instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without failing or being cancelled and
     * its timestamp passes the age check; every other path returns null and leaves the reason in
     * status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // If open was cancelled, the status stays LOADING; if it failed, it becomes
                // ERROR_LOADING. Either way null is returned.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // in midds of possibly being interrupted, but all is not lost as we'll broadcast error
                    // from main body of onHandleIntent
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now, age exceeds the limit and the status becomes STALE; a timestamp
                    // after now gives a negative age and is also STALE; maxAge 0 accepts any age.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist on the worker thread, before the
                        // loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex)
            {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
                // has to precede the one for its superclass IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name; a null playlist, a
     * null or empty name, or an IOException all end as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader field lets a cancel reach the save, while onDestroy
            // leaves it alone as long as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);

                // Returning here skips the error path below, which every other case falls through
                // to.
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sends the current status name, plus the file name and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every handler path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null)
        {
            String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the file name is checked, so even an invalid request shows
                // as loading for a moment.
                setStatus(PlaylistStatus.LOADING);

                String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24*60*60*1000 = 86,400,000 ms, one day, when the sender gives no max
                // age.
                long maxAgeMilliseconds = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                if (fileName != null && !"".equals(fileName))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

                    // Any cancel flag raised while the load ran wins over the result, so a
                    // playlist that did load is discarded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // scrap this as either cancelled or has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers can fetch it with
                            // getLastPlaylist.
                            lastPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, fileName);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    }
                    else
                    {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
                else
                {
                    // A null or empty file name cannot be loaded and is reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local snapshot, so a setLastPlaylist call during the expansion cannot swap the
                // source halfway.
                Playlist source = lastPlaylist;
                if (source != null)
                {
                    String sourceId = source.id;

                    // The four array resource ids come from the intent, read as 0 when an extra is
                    // absent.
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty check, so with the flag set savePlaylist
                    // still runs and then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before the expansion starts ends the request here without
                    // building anything.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expanding so onStartCommand and onDestroy
                            // can cancel it.
                            expander = new Playlist.PlaylistExpander(source.id, source.folder);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy the playlist's shared info into the expander for each expanded track
                                expander.author = source.author;
                                expander.category = source.category;
                                expander.album = source.album;
                                expander.imageUrl = source.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns; a cancelled expansion is discarded even if
                    // build produced a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                    else if (playlist != null)
                    {
                        // When saveAfterExpanding is set, EXPANDED lasts only until savePlaylist
                        // moves the status to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source, so a later ACTION_SAVE
                            // writes the expanded version.
                            lastPlaylist = playlist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }

                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else
                    {
                        // Reached when getResources returned null or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                }
                else
                {
                    // No playlist has been loaded or set yet, so there is nothing to expand and
                    // neither a file name nor an id is known.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever lastPlaylist holds; if nothing was loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = lastPlaylist;
                String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs when the queue empties or after stopSelf from a cancel; a running loader is marked
     * cancelled unless a save is in progress, while a running expander is cancelled either way.
     */
    @Override
    public void onDestroy() {
        // don't interrupt a playlist save in progress
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // Unlike onDestroy, this marks the loader cancelled even when it is saving.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any work still pending or
                // running.
                stopSelf();
            }
        }
        // Cancel intents are queued as well, but onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }
}
