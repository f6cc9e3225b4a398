package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev661033.app964542.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app964542.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and reports
 * the results via local broadcasts.
 */
public class Radio257236_PlaylistManager extends IntentService {
	// Class constants
	
	/** Intent action constants */
	private static final String ACTION_PREFIX = 
			"com.mivorio.dev661033.app964542.Radio257236.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = 
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = 
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = 
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	
	/** Local broadcast constants */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";
	
	/** Keys for data passed via Intent extras */
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev661033.app964542.PlaylistManager.";
	private static final String KEY_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String KEY_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String KEY_STATUS =
			EXTRA_PREFIX + "extra.STATUS";	
	private static final String KEY_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String KEY_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String KEY_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String KEY_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String KEY_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String KEY_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The status lives in SharedPreferences so that the static isLoading/isSaving checks can read
	 * it from any component without a reference to the running service.
	 */
	private static final String SHARED_PREF_NAME = 
			"com.mivorio.dev661033.app964542.Radio257236.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	// How current does playlist need to be for it to not be considered stale
	private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;
	
	// Class variables
	
	/** Playlist instance shared across components. */
	private static Playlist currentPlaylist;
	
    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	/** Read saved status from SharedPreferences */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// With no saved status, UNKNOWN is reported.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String statusName = prefs.getString(PREF_KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/** Is playlist expanding in progress? */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/** Is loading of playlist in progress? */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading here and as saving in isSaving(), because an expand request
		// may also write its result to a file.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param context the context
	 * @return whether or not the playlist is being saved
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
    
    /** Constructor */
    public Radio257236_PlaylistManager() {
    	// IntentService runs queued requests one at a time on a single worker thread, and this
    	// name labels that thread.
    	super("Radio257236_PlaylistManager");
    }
    
	/**
	 * Prefix shared between actions and broadcast intent constants
	 * @return the action prefix
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
    
	/**
	 * Create Intent to load a playlist
	 * @param context the context
	 * @param filename the filename
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, 
				context, Radio257236_PlaylistManager.class);
		intent.putExtra(KEY_FILENAME, 
				filename);
		// A value of 0 turns off the staleness check in loadPlaylist(). Requests without this
		// extra get DEFAULT_MAX_AGE, which is one day.
		intent.putExtra(KEY_MAX_AGE_MILLISECS, 
				(long)0);  // no expiration
		return intent;
	}
	
	/** Status and worker instances. Volatile as they can be read/set from
	 * different threads. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * This flag is only ever set to true. Every later request handled by this instance therefore
     * reports cancellation.
     */
    private volatile boolean cancelled;
	
    private LocalBroadcastManager broadcastManager;
    
	/**
	 * Helper method to load a playlist from a file
	 * @param filename the filename
	 * @param maxAgeMillis the maximum age
	 * @return a Playlist loaded from the file or null if there is an error e.g.
	 * the file does not exist or cannot be read
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
		loader = new PlaylistLoader();
    	if (loader != null) {
			try {
				// Captured before open(), so the file age is measured from when loading started.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				
				// Nothing to read if cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					// Returns null; only a failed load changes the status, to ERROR_LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// Check freshness of file
				long fileAge = currentTimeMillis - loader.timestamp;
				// With a max age of one day (86,400,000 ms), a file stamped 25 hours ago is STALE.
				// A timestamp in the future (negative age) also counts as stale. A max age of 0 or
				// less skips the check.
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before the caller publishes the playlist through
				// setCurrentPlaylist() and the broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();			
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return playlist;
	}
    
    /**
     * Helper method to set the current playlist 
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Helper method to save playlist to a file
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist to
     */
	private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, or a null or empty filename, skips writing and falls through to
    	// ERROR_SAVING plus an error broadcast.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Kept in the field so cancel requests and onDestroy can reach it. The status is
    		// SAVING first, so onDestroy lets this write finish.
    		loader = new PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast saved message
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(KEY_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				
				// Returning here skips the error reporting below. An IOException falls through to
				// it.
				return;
			} catch (IOException e) {
				e.printStackTrace();					
			}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * @param newStatus the new status to save
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is what broadcastError and onDestroy read. The preference copy is what
		// readStatus reads.
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				// commit() writes synchronously. It only runs on the worker thread, inside
				// onHandleIntent paths.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast error related to playlist
	 * @param filename	Filename of playlist 
	 * @param playlistId ID of playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error message
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status behind the error, so setStatus must run before this call.
		intent.putExtra(KEY_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(KEY_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(KEY_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class depends on this being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loading if playlist saving is not in progress as we do not
		// want to allow half-written files
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called for each startService() request
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		// Load
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// Set before the filename is checked, so isLoading() is true for the whole request,
			// error path included.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(KEY_FILENAME);
			long maxAgeMillis = intent.getLongExtra(
					KEY_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Abort if cancelled
			if (cancelled) {
				// A cancel during loading discards even a successfully parsed playlist,
				// overwriting FRESH.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The expander can remain from an earlier EXPAND request on this instance, so its
			// cancellation also aborts this load.
			if ((loader != null && loader.isCancelled()) 
			|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					// Broadcast the good news
					Intent companionIntent = new Intent();
					companionIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					companionIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist() see the
					// new playlist.
					setCurrentPlaylist(playlist);
					companionIntent.putExtra(KEY_FILENAME, filename);
					companionIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(companionIntent);
				}
			} else {  // playlist == null
				// Broadcast the bad news
				Intent companionIntent = new Intent();
				companionIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				companionIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers use the status to tell stale, missing and unreadable files apart.
				companionIntent.putExtra(KEY_STATUS, status.name());
				companionIntent.putExtra(KEY_FILENAME, filename);
				
				broadcastManager.sendBroadcast(companionIntent);
			}
		} 
		
		// Expand
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Radio257236_PlaylistManager.getCurrentPlaylist();
			
			// Expanding requires a playlist already loaded into currentPlaylist.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlist.id;
			
			// Get resource ids from Intent and assemble playlist
			Playlist assembledPlaylist = null;
			// Callers must pass all four array resource ids. Absent extras read as 0.
			int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
			int descrResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(KEY_FILENAME);
			// Saving needs both the flag and a non-empty filename. A null filename passes this
			// test, but savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(filename) 
					&& intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, 
							false);
			
			// Report cancellation instead of assembling
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			
			// Assemble playlist
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// A new expander is created per request and stored so CANCEL and onDestroy can
					// stop it.
					expander = new PlaylistExpander(
							playlist.id, playlist.folder);
					if (expander != null) {
						String[] files = 
								resources.getStringArray(filesResId);
						String[] titles = 
								resources.getStringArray(titlesResId);
						String[] descriptions = 
								resources.getStringArray(descrResId);
						String[] trackTypes = 
								resources.getStringArray(typesResId);
						
						// Metadata is copied from the loaded playlist so the assembled one keeps
						// it.
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.album = playlist.album;
						expander.description = playlist.description;
						assembledPlaylist = 
								expander.expand(files, titles, descriptions, 
										trackTypes).build();
					}
				}
			}
			
			// Abort if the expander was cancelled
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Send reply or update
			if (assembledPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives assembledPlaylist before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(assembledPlaylist);
				
		        if (assembledPlaylist != null) {
			    	// Broadcast the good news
					Intent companionIntent = new Intent();
					companionIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					companionIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	// Set before the broadcast so receivers can fetch the assembled playlist.
		        	setCurrentPlaylist(assembledPlaylist);
					companionIntent.putExtra(KEY_PLAYLIST_ID,  
							assembledPlaylist.id);
					
					broadcastManager.sendBroadcast(companionIntent);
		        }
				
		        // Save if requested
				if (save) {
		        	// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
		        	// SAVING, then to SAVED or ERROR_SAVING.
		        	savePlaylist(assembledPlaylist, filename);
		        }
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);					
			}
		} 
		
		// Save
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(KEY_FILENAME);
			// Saves whatever currentPlaylist holds. Without an earlier load or expand this ends in
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
		} 
		
		// Cancel
		else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Cancel
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, so these flags take effect while the
				// worker is busy with another request.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id ends the service even if requests are still
				// queued.
				stopSelf();
			} 		
		}
		
	    // The super call queues every intent for onHandleIntent, CANCEL included, where CANCEL
	    // does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
}
