/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through LocalBroadcastManager. Every step records a
 * PlaylistStatus both in the status field and in SharedPreferences, so the static getStatus/isX
 * helpers can read progress without a service instance. The static currentPlaylist is shared
 * state: a successful load or expand replaces it, EXPAND reads it as its seed, and SAVE writes it
 * out, so a load, or setCurrentPlaylist, must come before those. Cancellation is handled in
 * onStartCommand on the main thread, which flips the volatile fields that the worker checks after
 * loading or expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257298_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; error broadcasts read it, so the status must be set before
	 * broadcastError is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it survives between service instances; it is null until a load, expand or
	 * setCurrentPlaylist provides one.
	 */
	private static Playlist currentPlaylist;
	
	
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	// local intent broadcaster
    private LocalBroadcastManager broadcastManager;
	
	public Radio257298_PlaylistManager() {
		super("Radio257298_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} to load the specified Playlist-Seed-File.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(context, Radio257298_PlaylistManager.class);
		i.setAction(ACTION_LOAD);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so any timestamp is accepted.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
    /**
     * Loads the specified Playlist-Seed-File.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
    	// Kept in a field rather than a local so that a cancel request or onDestroy can mark this
    	// loader cancelled.
    	loader = new Playlist.PlaylistLoader();
    	
    	Playlist list = null;
    	
    	if( loader != null ) {
    		
    		try {
    			long curMillis = System.currentTimeMillis();
    			
    			loader.load(this, filename);
    			
    			// A cancelled loader sets no status here and returns null; the caller's
    			// cancellation check decides what is broadcast. A failed one sets ERROR_LOADING.
    			if(!loader.isCancelled() && !loader.hasFailed()) {
	    			// Age is measured from the time taken just before load; e.g. with a max of
	    			// 86,400,000 and a timestamp 90,000,000 ms earlier, the age exceeds the limit
	    			// and the result is STALE with null returned.
	    			long playlistAge = curMillis - loader.timestamp;
	    			
	    			if( maxAgeInMillis > 0L ) {
	    				// A negative age, meaning a timestamp later than the start time, is also
	    				// treated as stale.
	    				if( playlistAge < 0L || playlistAge > maxAgeInMillis ) {
	    					// was not loaded
	    					setStatus(PlaylistStatus.STALE);
	    					return null;
	    				}
	    			}
	    			
	    			list = loader.getPlaylist(Radio257298_PlaylistManager.this);
	    			
	    			setStatus(PlaylistStatus.FRESH);
	    			
	    			// AudioService is told about the new list before onHandleIntent broadcasts
	    			// PLAYLIST_LOADED.
	    			AudioService.onPlaylistLoaded(list);
    			}
    			else if(loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch(FileNotFoundException ex) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch(IOException ex) {
    			ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return list;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component holding a context,
     * not only from the running service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// The preferences name must match the one used in setStatus, or this will always report
    	// UNKNOWN.
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager", Context.MODE_PRIVATE);
    	if(prefs != null) {
    		if( prefs.contains("STATUS") ) {
    			// valueOf throws IllegalArgumentException if the stored string is not a
    			// PlaylistStatus name; the contains check means UNKNOWN is returned only when
    			// nothing was stored.
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return status;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
    private void savePlaylist(Playlist list, String filename) {
    	// A null list, a null filename or an empty filename is rejected with ERROR_SAVING and an
    	// error broadcast that carries the filename only when it is non-null.
    	if( list == null || filename == null || "".equals(filename) ) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	else {
    		setStatus(PlaylistStatus.SAVING);
    	}
    	
    	// Replaces the loader field, so a later cancel or onDestroy sees the saving loader;
    	// onDestroy skips it while the status is SAVING.
    	loader = new Playlist.PlaylistLoader(list);
    	
    	if( loader == null ) {
    		return;
    	}
    	
    	try {
			loader.save(this, filename);
			
			// SAVED is set before the broadcast goes out, so receivers that call getStatus see the
			// final state.
			setStatus(PlaylistStatus.SAVED);
			
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(i);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
    	
    }
    

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager", Context.MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name; the filename and playlist id extras are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if( filename != null )
			i.putExtra(EXTRA_FILENAME, filename);
		if( playlistId != null )
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(i);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write is not marked cancelled; a pending
		// or running expander is cancelled in either case.
		if( status != PlaylistStatus.SAVING ) {
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if( expander != null && (expander.isPending() || expander.isRunning()) )
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING; 
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	/* 
	 *  Defined Actions
	 */
	
	private static final String ACTION_LOAD = "com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.action.CANCEL";
	
	/**
	 * Shared start of the action and broadcast strings; the extras use a different prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.ERROR";

	/*
	 * Intent Extras
	 */

	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/* 
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent == null ) {
			return;
		}
		
		final String action = intent.getAction();
		if( ACTION_LOAD.equals(action) ) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 24*60*60*1000 = 86,400,000 ms, one day, applies only when the intent
			// has no max-age extra; createLoadIntent always sets 0.
			long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

			Playlist list = null;
			
			if( filename != null && ! "".equals(filename)) {
				list = loadPlaylist(filename, maxPlaylistAge);
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Checked after loading, so a cancel that arrives mid-load turns any result, even a
			// loaded list, into CANCELLED_LOADING.
			if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if( list != null ) {
				// notify load successful
				if( list != null ) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The new list becomes the shared current playlist before PLAYLIST_LOADED is
					// broadcast.
					currentPlaylist = list;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, list.id);
					
					broadcastManager.sendBroadcast(i);
				}
			}
			else {
				// notify load failed
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(i);
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist list = null;
			
			// Snapshot of the shared playlist; the previous id is kept so that failure broadcasts
			// can name it.
			Playlist prevPlaylist = currentPlaylist;

			if( prevPlaylist != null ) {
				String prevPlaylistId = prevPlaylist.id;
				
				// The intent must carry all four string-array resource ids; 0 is not a valid
				// resource, so getStringArray would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null and passes this test, so savePlaylist will then
				// report ERROR_SAVING.
				boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, prevPlaylist.id);
					return;
				}
				else if( prevPlaylist != null ) {
					
					Resources currentResources = getResources();
					if( currentResources != null ) {
						expander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.folder);
							
						if( expander != null ) {
							String[] apActions = currentResources.getStringArray(filesResId);
							String[] apTitles = currentResources.getStringArray(titlesResId);
							String[] apDescriptions = currentResources.getStringArray(descriptionsResId);
							String[] apTrackTypes = currentResources.getStringArray(trackTypesResId);
	
							// try to set the expander's seeded data
							expander.currentIndex = prevPlaylist.getCurrentIndex();
							// Repeat, shuffle and position are copied along with the index so that
							// the expanded list keeps the playback state of the one it replaces.
							expander.repeatMode = prevPlaylist.repeatMode;
							expander.shuffleMode = prevPlaylist.shuffleMode;
							expander.position = prevPlaylist.position;
							
							list = expander.expand(apActions, apTitles, apDescriptions, apTrackTypes).build();
						}
					}
				}
					
				// An expander cancelled during expand takes precedence over any list it built.
				if( expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, prevPlaylistId);
					return;
				}
				
				if( list != null ) {
					// On success the order is status, AudioService notification, shared playlist
					// update and broadcast, then the optional save, so the status goes EXPANDED,
					// SAVING, SAVED.
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(list);
					
					if( list != null ) {
						// notify expansion successful
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = list;
						i.putExtra(EXTRA_PLAYLIST_ID, list.id);
						
						broadcastManager.sendBroadcast(i);
					}
		
					if( saveAfter ) {
						savePlaylist(list, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, prevPlaylistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if( ACTION_SAVE.equals(action) ) {
			// savePlaylist sets SAVING again or ERROR_SAVING; saving uses whatever currentPlaylist
			// holds at this point.
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if( ACTION_CANCEL.equals(action) ) {
			// Do nothing, see onStartCommand
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			if( ACTION_CANCEL.equals(intent.getAction()) ) {
				// This runs on the main thread before the intent is queued, so it can stop work
				// that is already running on the worker; the queued CANCEL intent does nothing
				// when it is handled.
				cancelled = true;
				
				if( loader != null ) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if( expander != null )
					expander.cancel();
				
				// stopSelf ends the service after the queued work finishes, and onDestroy then
				// cancels any loader or expander still pending or running.
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
