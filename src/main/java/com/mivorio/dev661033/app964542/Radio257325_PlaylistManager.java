/*
 * Loads a playlist from a file, expands the last loaded playlist with tracks from string-array
 * resources, and saves it, with the intents queued on the service's worker thread. Each step
 * writes a PlaylistStatus to the status field and to private shared preferences, and the static
 * helpers read that state back from other components. Results go out as local broadcasts. The
 * playlist from the latest successful LOAD or EXPAND is kept in a static field, which later EXPAND
 * and SAVE requests work on. A CANCEL intent is caught in onStartCommand on the main thread, so it
 * can mark the running loader or expander as cancelled without waiting in the queue.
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

public class Radio257325_PlaylistManager
    extends IntentService
{
    /**
     * The name passed to IntentService becomes the name of the worker thread that runs
     * onHandleIntent.
     */
    public Radio257325_PlaylistManager()
    {
        super("Radio257325_PlaylistManager");
    }
    
    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAgeMillis > 0. A LOAD intent built without this extra gets the default of 86400000
     * ms (one day) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257325_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * The new loader is stored in the field so that onStartCommand and onDestroy can mark it
     * cancelled while load() runs. A playlist is returned only on a fresh, successful load.
     * Otherwise the result is null and the status says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the load is cancelled, this method sets no status, so the caller's LOADING
                // stays in place and null is returned. A failed load sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    // For example, with maxAgeMillis 86400000 and a timestamp 2 days before now,
                    // age is 172800000, so the status is STALE and null is returned. A timestamp
                    // later than now gives a negative age, which is also treated as stale.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Reads the status from preferences rather than from a service instance, so it works when the
     * service isn't running. The value stays at whatever was last written. If the key is absent
     * the result is UNKNOWN. valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Read the status from the saved preferences.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_KEY_STATUS))
        {
            result = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * Every ACTION_ constant begins with this prefix. The EXTRA_ names do not, because they use a
     * different package path.
     */
    public static String getActionPrefix()
    {
		return ACTION_PREFIX;
    }
	
	/**
	 * The field is static, so the playlist is shared by every instance of this service in the
	 * process and survives the service being stopped and recreated.
	 */
	static void setLastPlaylist(Playlist p)
	{
		lastPlaylist = p;
	}
    
    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
     * an error broadcast. Only a save() that returns normally sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist p, String filename)
    {
        boolean success = false;
        if (p != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the loader field, which is why onDestroy checks for SAVING before
            // cancelling the loader.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);

                    // Send the broadcast to notify the client(s) that the playlist is saved.
            	    Intent bi = new Intent();
            	    bi.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            	    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(EXTRA_FILENAME, filename);
            	    broadcaster.sendBroadcast(bi);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    success = false;
                }
            }
        }

        if (!success)
        {
            // The status has to be set before broadcastError, because broadcastError reads the
            // status field into the intent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus theStatus)
    {
        status = theStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCES_KEY_STATUS, theStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Callers must set the status first, since it is read from the field here. The filename and
     * playlist id extras are added only when they are non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
	    Intent bi = new Intent();
	    bi.setAction(ACTION_BROADCAST_ERROR);
	    bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bi.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcaster.sendBroadcast(bi);
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }
    
    /**
     * These checks use the persisted status, not a live service, so they report the last state
     * written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING)
            result = true;
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            result = true;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            result = true;
        return result;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this local broadcaster, so receivers must register with
        // LocalBroadcastManager. onCreate runs before any onHandleIntent, so the field is set by
        // the time it is used.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
		// Only playlist loading is cancelled here, not saving.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
    	{
    		// The loader field also holds the saver during a save, so the SAVING check is what
    		// keeps a save from being marked cancelled. The expander is cancelled whatever the
    		// status.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before the filename is checked. An empty or null filename
                // then overwrites it with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, loaded data older than one day is rejected as STALE.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist p = null;
                if (filename != null && !"".equals(filename))
                {
                    p = loadPlaylist(filename, maxAgeMillis);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Don't broadcast if cancel called during loading or expanding.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    // This overrides whatever status loadPlaylist wrote, including FRESH, so a
                    // cancel that lands just after a successful load still discards the result.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Tell the clients that no playlist could be loaded.
                if (p == null)
                {
    			    Intent bi = new Intent();
    			    bi.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
    			    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    bi.putExtra(EXTRA_STATUS, status.name());
                    bi.putExtra(EXTRA_FILENAME, filename);
    			    broadcaster.sendBroadcast(bi);
                    return;
                }

                // Broadcast the new playlist
                if (p != null)
	            {
				    final Intent bi = new Intent();
				    bi.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
				    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast so that a receiver calling
                    // getLastPlaylist gets this playlist.
                    setLastPlaylist(p);
                    bi.putExtra(EXTRA_FILENAME, filename);
                    bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
				    broadcaster.sendBroadcast(bi);
	            }
            }
            else if (ACTION_EXPAND.equals(action))
            { 
                setStatus(PlaylistStatus.EXPANDING);

                // We can't expand unless a playlist has already been loaded.
                Playlist playlist = getLastPlaylist();
                String playlistId = null; // assume no loaded playlist
                if (playlist != null)
                    playlistId = playlist.id;
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expanded = null;

                // A missing extra gives 0, which is never a valid resource id, so getStringArray
                // would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With a null filename, !"".equals(null) is true, so doSave can still be true.
                // savePlaylist then rejects the null name with ERROR_SAVING.
                final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
                
                // This catches a CANCEL that reached onStartCommand before the expander existed.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id); 
                    return;
                }
                else if (playlist != null)
			    {
				    final Resources resources = getResources();
			        if (resources != null)
			        {
		                // The expander is stored in the field so that onStartCommand and onDestroy
		                // can cancel it during expand(). It takes the loaded playlist's id, folder
		                // and metadata.
		                expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
		                if (expander != null)
		                {
		                    final String[] files = resources.getStringArray(filesResId);
		                    final String[] titles = resources.getStringArray(titlesResId);
		                    final String[] descriptions = resources.getStringArray(descriptionsResId);
		                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
		                    expander.author = playlist.author;
		                    expander.link = playlist.link;
		                    expander.description = playlist.description;
		                    expander.imageUrl = playlist.imageUrl;
		                    // The four arrays are passed in the same order as their resource ids,
		                    // and together they describe the tracks to add.
		                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
		                }
			        }
			    }

                // Don't broadcast if cancel called during expanding.
                if (expander != null && expander.isCancelled())
                {
                    // A cancel during expand() is only seen once expand() and build() have
                    // returned, so the built playlist is dropped here.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                // Broadcast the change
                if (expanded != null)
	            {
				    final Intent bi = new Intent();
				    bi.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
				    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // Storing the expanded playlist before the broadcast makes it the one that
                    // receivers and any later SAVE see.
                    setLastPlaylist(expanded);
                    bi.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				    broadcaster.sendBroadcast(bi);
	            }
                
                // User has opted to save file after expanding, do it here.
                if (doSave)
                    savePlaylist(expanded, filename);
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again. If no playlist has been loaded, it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLastPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * IntentService handles intents one at a time on its worker, but onStartCommand runs on the
     * main thread before queueing. That lets CANCEL reach a loader or expander that is already
     * running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
            	// Nothing in this class clears the flag. Any later LOAD or EXPAND handled by this
            	// instance is therefore reported as cancelled.
            	cancelled = true;
            	
        		if (loader != null)
        		{
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null)
        		{
        			expander.cancel();
        		}
        		stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This is volatile because the worker thread writes it and onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Both this field and the expander are written on the worker thread and cancelled from the
     * main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.";

    // Actions handled by this service
    private static final String ACTION_LOAD = "com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.action.CANCEL";

    // Broadcasts sent by this service
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Names of the preferences that store the status
    private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app964542.Radio257325.PlaylistManager";
    /**
     * The status is stored as the enum constant's name, the form that readStatus passes to
     * valueOf.
     */
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

}
