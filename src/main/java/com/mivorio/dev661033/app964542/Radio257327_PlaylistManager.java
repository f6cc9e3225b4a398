/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * field and to shared preferences, so the static isLoading and isExpanding checks work without a
 * service instance. Loaded or expanded playlists are kept in the static currentPlaylist, which
 * EXPAND and SAVE then read, so an expand needs an earlier successful load or a setCurrentPlaylist
 * call. Cancellation arrives through onStartCommand on the main thread, and the worker sees it
 * through volatile fields.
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

public class Radio257327_PlaylistManager extends IntentService {
	
	/**
	 * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting a
	 * stored playlist of any age, unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent (Context context, String fileName) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Radio257327_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns the playlist only when the loader finished without cancel or failure and its
	 * timestamp is recent enough; otherwise it returns null and leaves the reason in status.
	 * Example: maxAgeMillis 86400000 and a timestamp 1000 ms before startTime give age 1000, which
	 * is accepted; a timestamp later than startTime gives a negative age and STALE.
	 */
	private Playlist loadPlaylist (String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {				
				final long startTime = System.currentTimeMillis();		
				
				loader.load(this, fileName);		
				if (!loader.isCancelled() && !loader.hasFailed()) {				
					// startTime is taken before load(), so the time spent loading does not count
					// toward the age.
					final long age = startTime - loader.timestamp;				
					if ((maxAgeMillis <= 0L) || (age >= 0L && age <= maxAgeMillis)) {					
						playlist = loader.getPlaylist(this);
						
						// FRESH is set only after read() returns; if read throws, the IOException
						// branch sets ERROR_LOADING instead. If the loader was cancelled
						// after open, the status stays LOADING and null is returned.
						setStatus(PlaylistStatus.FRESH);							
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
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
	}

	/**
	 * Reads the last status persisted by setStatus, so it reflects work by any instance of this
	 * service, including one already destroyed, and returns UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// setStatus stores the constant's name, which valueOf maps back to the enum value.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}		
		return status;
	}

	private static final String ACTION_BASE = "com.mivorio.dev661033.app964542.Radio257327.PlaylistManager";
	
	private static final String EXTRA_BASE = "com.mivorio.dev661033.app964542.PlaylistManager";
	
	/**
	 * Both request actions and broadcast actions begin with this prefix, so a receiver can match
	 * them all by it; extra keys use a different base and do not share it.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE + ".";
	}
	
	/**
	 * Call {@link ContextWrapper.startService()} with the intent to load the specified playlist.
	 * The {@link EXTRA_FILENAME} extra contains the filename of the playlist to be loaded.
	 * 
	 * If the file name is missing or the loading was canceled the broadcast {@link ACTION_ERROR} is sent with the {@link EXTRA_FILENAME} extra.
	 * Otherwise if a playlist was loaded the broadcast {@link ACTION_PLAYLIST_LOADED} is sent.
	 * Otherwise the broadcast {@link ACTION_PLAYLIST_NOT_LOADED} is sent with the {@link EXTRA_STATUS} and {@link EXTRA_FILENAME} extras.
	 */
	private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	
	/**
	 * Call {@link ContextWrapper.startService()} with the intent to expand the currently loaded playlist.
	 * The following extras must be included:
	 * <ul>
	 * <li>{@link EXTRA_FILES_RES_ID}</li>
	 * <li>{@link EXTRA_TITLES_RES_ID}</li>
	 * <li>{@link EXTRA_DESCRIPTIONS_RES_ID}</li>
	 * <li>{@link EXTRA_TRACK_TYPES_RES_ID}</li>
	 * </ul>
	 */
	private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	
	/**
	 * Call {@link ContextWrapper.startService()} with the intent to save the currently loaded playlist.
	 * The {@link EXTRA_FILENAME} extra should contain the file name
	 */
	private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	
	/**
	 * Acted on in onStartCommand rather than onHandleIntent, because IntentService delivers queued
	 * intents one by one and a cancel queued behind a running job would only be seen after that
	 * job ended.
	 */
	private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
	
	/**
	 * Sent through the local broadcast manager when an operation fails or is cancelled.
	 * The {@link EXTRA_STATUS} extra contains the status; {@link EXTRA_FILENAME} and
	 * {@link EXTRA_PLAYLIST_ID} are added when known.
	 */
	private static final String ACTION_ERROR = ACTION_BASE + ".broadcast.ERROR";
	
	/**
	 * Sent through the local broadcast manager when a playlist was loaded.
	 * The {@link EXTRA_FILENAME} extra contains the file name and {@link EXTRA_PLAYLIST_ID} the PlaylistID.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
	
	/**
	 * Sent when a LOAD found no usable playlist, with EXTRA_STATUS holding the reason and
	 * EXTRA_FILENAME the requested name.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Sent through the local broadcast manager when the playlist was expanded.
	 * The {@link EXTRA_PLAYLIST_ID} extra contains the PlaylistID.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Sent after savePlaylist wrote the file, with EXTRA_FILENAME set to the name used.
	 */
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean extra for EXPAND; together with a file name in EXTRA_FILENAME it makes the expanded
	 * playlist be saved once the EXPANDED broadcast is out.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
    
    private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257327.PlaylistManager";
    /**
     * Only key read or written in PREFS_NAME here; it holds PlaylistStatus.name().
     */
    private static final String KEY_STATUS = "STATUS";
    
    /** Default maximum age of a stored playlist when the load intent does not give one (one day). */
    private static final long AUTO_LOAD_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written from onStartCommand or onDestroy on the main thread and read by the
     * worker thread in onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
     * it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio257327_PlaylistManager() {
        super("Radio257327_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding (ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading too, so callers treat an expand in progress like a load.
     */
    static boolean isLoading (ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// The loader is not marked cancelled while SAVING, because savePlaylist reuses the loader
    	// field for the save.
    	if (status != PlaylistStatus.SAVING && loader != null && ((loader.isPending() || loader.isRunning()))) {
    		loader.state = LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent == null) return;
        
        final String action = intent.getAction();
        // LOADING is stored before any work, so isLoading reports true while the worker is busy.
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	
        	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AUTO_LOAD_MAX_AGE_MILLISECS);        	
        	
        	// Null or empty names are rejected up front; broadcastError then omits EXTRA_FILENAME
        	// when the name is null.
        	boolean ok = (fileName != null) && !"".equals(fileName); 
        	
        	Playlist playlist = null;
        	if (!ok) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(fileName, null);
        		return;
        	} else {
        		playlist = loadPlaylist(fileName, maxAgeMillis);
        	}
        	
			// Cancellation wins over the result: even a playlist loaded just before the cancel is
			// discarded and reported as CANCELLED_LOADING. The expander check also covers an
			// expander left cancelled by an earlier EXPAND handled by this instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (playlist == null) {
                Intent b = new Intent();
                b.setAction(ACTION_PLAYLIST_NOT_LOADED);
                b.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                b.putExtra(EXTRA_STATUS, status.name());
                b.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(b);
			} else if (playlist != null) {				
                Intent b = new Intent();
                b.setAction(ACTION_PLAYLIST_LOADED);
                b.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                b.putExtra(EXTRA_FILENAME, fileName);
                b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(b);
			}
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	final Playlist playlist = currentPlaylist;
        	if (playlist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	final String id = playlist.id;
        	
        	// The resource ids default to 0 when absent; all four must be given for getStringArray
        	// to find the arrays.
        	final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	// An empty file name turns saving off; a null one still reads the flag, and
        	// savePlaylist then ends in ERROR_SAVING.
        	final boolean saveAfterExpanding = ("".equals(fileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	
        	Playlist expandedPlaylist = null;
        	
        	// A cancel received before this point stops the expand before any resources are read.
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlist.id);
        		return;
        	} else if (playlist != null) {
        		final Resources res = getResources();
        		if (res != null) {
        			expander = new PlaylistExpander(playlist.id, playlist.folder ); 
        			if (expander != null)  {
        				final String[] files = res.getStringArray(filesId);
        				final String[] titles = res.getStringArray(titlesId);
        				final String[] descriptions = res.getStringArray(descriptionsId);
        				final String[] trackTypes = res.getStringArray(trackTypesId);
        				expander.description = playlist.description;
        				expander.imageUrl = playlist.imageUrl;
        				expander.author = playlist.author;        			
        				expander.copyright = playlist.copyright;
        				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
        			}
        		}
        	}
			// Checks run in the order cancelled, failed, succeeded, so a cancelled expander is
			// reported as cancelled even if build() returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);	
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}  else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
 				// The audio service is told first, then currentPlaylist is replaced and the
 				// broadcast sent, and only after that does the optional save run, so receivers see
 				// EXPANDED before SAVING or SAVED.
 				AudioService.onPlaylistExpanded(expandedPlaylist);
 				
                Intent b = new Intent();
                b.setAction(ACTION_PLAYLIST_EXPANDED);
                b.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                b.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(b);
                
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, fileName);
				}
			} 
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// With no loaded playlist or no file name this ends in ERROR_SAVING and an error
        	// broadcast.
        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        	// handled in onStartCommand
        }
    }
    
	/**
	 * Saves through a new PlaylistLoader held in the loader field; saved becomes true only when
	 * save() returns without an IOException, and either a SAVED broadcast or an error broadcast
	 * follows.
	 */
	private void savePlaylist (final Playlist playlist, final String fileName) {
		boolean saved = false;
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {						
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {						
					loader.save(this, fileName);	
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}
		
		if (saved) {
			// SAVED is stored before the broadcast, so a receiver querying getStatus sees the
			// final state.
			setStatus(PlaylistStatus.SAVED);				
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {    	
    	// Runs on the main thread for each startService call, before the intent is queued for the
    	// worker, which is what lets a cancel reach a job that is already running.
    	final String action = intent != null ? intent.getAction() : null;
    	if (action != null) {
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (loader != null) {
	    			loader.state = LoaderState.CANCELLED;
	    		}
	    		
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		
	        	// super.onStartCommand still queues the CANCEL intent, and onHandleIntent ignores
	        	// it.
	        	stopSelf();
	    	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * EXTRA_STATUS is taken from the status field, so callers set the failure status first; the
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError (String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);    	
    }
    
    private void setStatus (PlaylistStatus status) {
    	this.status = status;
    	
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (prefs != null) {
	    	final SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(KEY_STATUS, status.name());
	    		// commit() writes synchronously, so the new status is visible to getStatus as soon
	    		// as this returns.
	    		editor.commit();
	    	}
	    }    	
    } 
    
}
