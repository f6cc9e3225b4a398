/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored playlist and checks
 * its age. EXPAND builds a new playlist from the current one plus four string-array resources, and
 * can then save it. SAVE writes the current playlist. Each step records a PlaylistStatus in the
 * volatile field and in private SharedPreferences, so getStatus and the isLoading-style checks can
 * read it from any ContextWrapper. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved, error), and the static currentPlaylist is replaced only after a successful load
 * or expansion. A CANCEL intent is acted on in onStartCommand, on the main thread, by marking the
 * loader and expander cancelled so the worker sees it when it next checks them.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257287_PlaylistManager extends IntentService {
    /**
     * Name of the private SharedPreferences file; setStatus writes its "STATUS" key and getStatus
     * reads it back.
     */
    private static final String PREFS_FILE = "com.mivorio.dev661033.app964542.Radio257287.PlaylistManager";
    /**
     * Static, so it is shared by the service instance and the static accessors. A successful LOAD
     * or EXPAND sets it, and so does setCurrentPlaylist. EXPAND and SAVE take their input from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status set by this instance. broadcastError copies its name into the STATUS extra, and
     * onDestroy reads it on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread, so it is volatile to
     * make the write visible.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate. Every broadcast from this class goes through it, so receivers must
     * register with the same local manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Most recent loader, for a load or a save. Volatile because onStartCommand and onDestroy mark
     * it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Most recent expander. It is cancelled from the main thread the same way as loader.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Create an Intent to load a playlist with the given name from internal storage,
     * regardless of its age.
     * 
     * @param context the context in which this intent is used.
     * @param filename the name of the file to load.
     * @return the new intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.action.LOAD", null, context, Radio257287_PlaylistManager.class);
        result.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist rejects by age only
        // when maxAgeMillisecs > 0. An intent without this extra would default to one day in
        // onHandleIntent.
        result.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    public Radio257287_PlaylistManager() {
        super("Radio257287_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel
     * the status stays as the caller set it; a failure without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    	Playlist result = null;
    	
        // Load the playlist from the given file.
        this.loader = new Playlist.PlaylistLoader();
        // Reads the volatile field once, so the rest of the method works on a single instance.
        final Playlist.PlaylistLoader loader = this.loader;
        if (loader != null) {
        	// Taken before load runs, so age is measured from the start of the request.
        	long downloadTime = System.currentTimeMillis();
        	try {
	            loader.load(this, filename);
	            
                // check the playlist's age unless loading was cancelled or failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	// Example: downloadTime 90,000,000 and loader.timestamp 1,000,000 give an age
                	// of 89,000,000 ms. With the one-day default of 86,400,000 that is STALE; with
                	// maxAge 0 the playlist is accepted.
                	final long age = downloadTime - loader.timestamp;
                	// A negative age, meaning a stored timestamp later than now, also counts as
                	// stale.
                	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
	                    setStatus(PlaylistStatus.STALE);
	                    return result;
	                }
                	result = loader.getPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent assigns currentPlaylist and
                    // sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
	            } else if (loader.hasFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
        	} catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return result;
    }

    /**
     * Gets the status of the radio's playlist load/save/expansion operation.
     * @param context the current context.  This may not be null.
     * @return the status.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // The stored string comes from setStatus as status.name(), so valueOf maps it back to
            // the same constant.
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public static String getPrefix() {
        // Shared start of the action and broadcast names used in this class. The extra keys use
        // the shorter "com.mivorio.dev661033.app964542.PlaylistManager." prefix and do not match
        // it.
        return "com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.";
    }
    
    /**
     * Sets the current playlist.
     * 
     * @param playlist the playlist to make current.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	Radio257287_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to internal storage (does not create a new thread to do so)
     * and broadcasts a "saved" message if successful.
     * 
     * @param playlist the playlist to save.
     * @param filename the filename to save as.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename, or a null playlist, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader means a CANCEL during the save targets this loader. onDestroy
            // leaves it alone while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
        	try {
	            this.loader.save(this, filename);
	            // SAVED is stored before the broadcast, so a receiver calling getStatus sees
	            // SAVED.
	            setStatus(PlaylistStatus.SAVED);
	            
	            final Intent result = new Intent();
	            result.setAction("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            result.addCategory(Intent.CATEGORY_DEFAULT);
	            result.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
	            this.broadcastManager.sendBroadcast(result);
	            // Returns early so the error path below runs only for invalid arguments or an
	            // IOException.
	            return;
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The broadcast carries ERROR_SAVING, taken from the status field just set, and the
        // filename if it is not null.
        broadcastError(filename, null);
    }
    
    /**
     * Sets the status of the radio's playlist load/save/expansion operation.
     * @param status the status to set.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first so broadcastError, which reads it, reports the new value.
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
	        final SharedPreferences.Editor e = sp.edit();
	        if (e != null) {
	            e.putString("STATUS", status.name());
	            // commit writes synchronously. Other components polling getStatus therefore see
	            // the value before any broadcast that follows.
	            e.commit();
	        }
        }
    }
    
    /**
     * Broadcasts an error Intent.
     * @param filename the name of the file being loaded or saved, may be null.
     * @param oldPlaylistId the ID of the Playlist being expanded, may be null.
     */
    private void broadcastError(final String filename, final String oldPlaylistId) {
        final Intent result = new Intent();
        result.setAction("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Read from the field, so every caller sets the status just before calling here.
        result.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
        	result.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
        }
        if (oldPlaylistId != null) {
        	result.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistId);
        }
        this.broadcastManager.sendBroadcast(result);
    }

    /**
     * @return the current playlist, or null if there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
    	// Reads the persisted status, so it reflects the last status written even after the
    	// service has stopped.
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as loading as well.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, since every broadcast path dereferences
        // broadcastManager.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Make sure we don't cancel a save operation.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            // Only an active loader is cancelled, by writing its state directly.
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is validated, so an invalid request shows
                // LOADING briefly before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms (one day) applies only when the extra is absent;
                // createLoadIntent always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                // A cancel overrides whatever status loadPlaylist stored and sends an error
                // broadcast instead of loaded or not loaded.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                                      (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                	final Intent result = new Intent();
                	result.setAction("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                	result.addCategory(Intent.CATEGORY_DEFAULT);
                	result.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", this.status.name());
                	result.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                	this.broadcastManager.sendBroadcast(result);
                } else {
            		final Intent result = new Intent();
                	result.setAction("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.PLAYLIST_LOADED");
                	result.addCategory(Intent.CATEGORY_DEFAULT);
                	// currentPlaylist is replaced only on this success path; the broadcast gives
                	// the new playlist's id.
                	currentPlaylist = playlist;
                	result.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                	result.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                	this.broadcastManager.sendBroadcast(result);
                }
                return;
            }
            if ("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Snapshot of the static field, so later changes to currentPlaylist do not affect
                // this expansion.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String oldPlaylistId = oldPlaylist.id;
                // The caller supplies all four array resource ids; each one reads as 0 when its
                // extra is absent.
                final int filesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
                // Saving needs SAVE_AFTER_EXPANDING true and a filename that is not empty. A null
                // filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                // A cancel already received skips reading resources altogether.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
            		final Resources resources = this.getResources();
            		if (resources != null) {
                        // The expander keeps the old playlist's id and folder and copies its
                        // description, image URL, author and link. expand(...).build() then yields
                        // the new playlist.
                        this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
            		    if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = oldPlaylist.description;
                            this.expander.imageUrl = oldPlaylist.imageUrl;
                            this.expander.author = oldPlaylist.author;
                            this.expander.link = oldPlaylist.link;
                	    	newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            		    }
            		}
            	}
            	// Checked before the result is used, so a cancelled expansion never replaces
            	// currentPlaylist.
            	if (this.expander != null && this.expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, oldPlaylistId);
            		return;
            	}
            	if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);
            		if (newPlaylist != null) {
            		    final Intent result = new Intent();
                    	result.setAction("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    	result.addCategory(Intent.CATEGORY_DEFAULT);
                    	currentPlaylist = newPlaylist;
                    	result.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    	this.broadcastManager.sendBroadcast(result);
            		}
            		// Runs after PLAYLIST_EXPANDED is sent, so receivers get that first, then
            		// PLAYLIST_SAVED or an error. The status ends as SAVED or ERROR_SAVING.
            		if (save) {
                        savePlaylist(newPlaylist, filename);
            		}
            	} else {
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
            	}
            	return;
            }
            if ("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // When currentPlaylist is null, savePlaylist stores ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Nothing happens here because the cancel already took effect in onStartCommand.
            if ("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel request is handled here, outside the queue of pending intents.
    	if (intent != null && "com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Stays set for the rest of this instance, so later LOAD and EXPAND intents handled by
            // it also report cancellation.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // running or pending.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and it reaches onHandleIntent, where it
        // is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

}
