/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static readStatus helpers let other components poll progress without a
 * service instance. Results go out as local broadcasts, and a loaded or expanded playlist becomes
 * the static currentPlaylist, which EXPAND and SAVE then read, so a LOAD or setCurrentPlaylist
 * must come first. CANCEL is acted on in onStartCommand on the main thread, so the fields the
 * worker reads are volatile.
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

public class Radio257260_PlaylistManager extends IntentService {
		
	/**
	 * Static, so it outlives each service instance; replaced by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;		
		
	private LocalBroadcastManager broadcastManager;	
	/**
	 * Holds the value last committed by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so it must be set before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ever set to true, by a CANCEL in onStartCommand; LOAD and EXPAND check it on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
			
	public Radio257260_PlaylistManager() {
		super("Radio257260_PlaylistManager");		
	}
	
	/**
	 * The max age of 0 makes loadPlaylist skip its staleness check, so the file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.action.LOAD", null, context, Radio257260_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);	
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	/**
	 * Reads the same preferences file that setStatus commits to; with no stored value it returns
	 * UNKNOWN, and a stored name must match a PlaylistStatus constant for valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}

		return status;
	}
	
	/**
	 * Prefix shared by the action and broadcast action strings used in this class.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
	
	/**
	 * Returns null when the read is cancelled, fails, is stale, is not found or hits an IO error.
	 * After a cancel no status is set here, so the status stays LOADING; a failed read sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// Taken before the read, so the time the read takes is not counted in the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A max age of 0 or less disables the check; otherwise a future timestamp
					// (negative age) or one older than the limit is stale. Example: with the
					// default 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE and no
					// playlist.
					if(maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}						
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field, so CANCEL can reach it; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					
					// Returns so the error path below runs only on bad input or an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {		
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}		
	
	/**
	 * The STATUS extra comes from the status field, so callers set the status first; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null) {
			broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
		}
		
		if(playlistId != null) {
			broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);				
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These checks read the persisted status, so they work from any component holding a context
	 * and report whatever setStatus last committed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}	

	@Override
	public void onCreate() {
	    super.onCreate();

		// Every result path sends through this manager; onCreate runs before onStartCommand and
		// onHandleIntent, so it is ready for them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // Cancel the loader, if it's in progress
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
	        // Skipped while the status is SAVING so a save in progress is not marked cancelled.
	        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;       
	    }
	    
	    // Cancel the expander, if it's in progress
	    if(expander != null) {
	    	if (expander.isPending() || expander.isRunning()) {
	    		expander.cancel();
	    	}
	    }
	    
	    super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    // Intents are handled one at a time in arrival order, so a LOAD queued before an EXPAND
	    // finishes first and sets currentPlaylist for it.
	    if (intent != null) {
	    	final String action = intent.getAction();
	    	if ("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.action.LOAD".equals(action)) {
	        	// Committed first so readStatus callers see the service busy during the read.
	        	setStatus(PlaylistStatus.LOADING);

	        	final String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
	        	// Used only when the extra is absent: 86,400,000 ms is 24 hours; intents from
	        	// createLoadIntent carry 0 instead.
	        	long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        	if(filename != null && !"".equals(filename)) {
	        		Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
	        		
	        		// Cancellation is checked before the null result, so a cancelled read reports
	        		// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED; the flags are checked
	        		// even when a playlist came back.
	        		if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        			
	        			return;
	        		} else if(playlist == null) {
	        			final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
	        			
	        			return;
	        		}
	        		
	        		if(playlist != null) {	        		
	    	        	/* Notify anyone listening that the playlist has been loaded. */
	    	        	final Intent broadcast = new Intent();
	            		broadcast.setAction("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		// Stored before the broadcast so receivers calling getCurrentPlaylist get
	            		// the new playlist.
	            		currentPlaylist = playlist;
	            		broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
	            		broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	            		broadcastManager.sendBroadcast(broadcast);
	        		}
	        	} else {
	        		// A null or empty filename ends the LOAD here without any read.
	        		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			
        			return;
	        	}
	    	} else if("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.action.EXPAND".equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
	    		// Works from whatever LOAD or setCurrentPlaylist left; with none it ends in
	    		// ERROR_EXPANDING with no playlist id.
	    		Playlist source = currentPlaylist;
	    		
	    		Playlist playlist = null;
	    		if(source != null) {	    		
	    			final String id = source.id;
		    		
		    		/* Get parameters from extras */
		    		final int filesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
		    		final int titlesResId  = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
		    		final int descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    		final int trackTypesResId  = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    		
		    		String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
		    		// An empty filename turns saving off; a null filename keeps the extra's value,
		    		// and savePlaylist then ends in ERROR_SAVING.
		    		boolean saveAfterExpanding = "".equals(filename) ? false 
		    			: intent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);		    		
	    			
	    			// A CANCEL that arrived before expansion began stops here, before any resource
	    			// is read.
	    			if(cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, source.id);
		    			return;
	    			} else if(source != null) {				
	    				Resources res = getResources();
				        if(res != null) {							
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(source.id, source.folder);
							if(expander != null) {
								// Each of the four ids from the extras must name a string-array
								// resource; the arrays go to expand in this order.
								String[] files = res.getStringArray(filesResId);
		    					String[] titles = res.getStringArray(titlesResId);
		    					String[] descriptions = res.getStringArray(descriptionsResId);
		    					String[] trackTypes = res.getStringArray(trackTypesResId);
		    		    		
		    		    		expander.author = source.author;
		    		    		expander.link = source.link;
		    		    		expander.description = source.description;
								expander.imageUrl = source.imageUrl;
		    		    							
		    					Playlist.PlaylistExpander output = expander.expand(files, titles, descriptions, trackTypes);		    		    		
		    		    		playlist = output.build();
							}			    		    	
    				    }
	    			}
	    			
	    			// The expander's cancel flag is checked before the result, so a cancel during
	    			// expand wins even if build returned a playlist.
	    			if(expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, id);
		    			
		    			return;
        			} else if(playlist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					
    					AudioService.onPlaylistExpanded(playlist);
	                	
	    	        	/* Notify anyone listening that the playlist is now expanded. */
	    	        	final Intent broadcast = new Intent();
	            		broadcast.setAction("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		
	            		// Replaces the source before the broadcast and before any save, so the
	            		// save writes the expanded playlist.
	            		currentPlaylist = playlist;
	            		
	            		broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	            		
	            		broadcastManager.sendBroadcast(broadcast);
	            		
	            		if(saveAfterExpanding) {
	            			// Runs after PLAYLIST_EXPANDED is sent; the status then moves from
	            			// EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
	            			savePlaylist(playlist, filename);
	            		}
        		    } else {
        		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, id);
            			
            			return;
        		    }
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			
        			return;
	    		}        	
			} else if("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.action.SAVE".equals(action)) {
				// Writes the static currentPlaylist; only the filename comes from the intent.
				setStatus(PlaylistStatus.SAVING);

	        	final String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
	        	
	    		savePlaylist(currentPlaylist, filename);
			} else if("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
	    }
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which is how CANCEL
	 * reaches a load or expansion already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if(intent != null) {
	    	final String action = intent.getAction();
	    	if ("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.action.CANCEL".equals(action)) {	    		
	        	cancelled = true;
	        	
	    		// Cancel the loader, if there is one
	    	    if(loader != null) {
	            	// This is the state loadPlaylist's isCancelled check reads after the read
	            	// returns.
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	    	    
	    		// Cancel the expander, if there is one
	    	    if(expander != null) {
	        		expander.cancel();
	        	}

	    	    stopSelf();
	    	}
	    }
	    
	    // super still queues the CANCEL intent, which onHandleIntent ignores.
	    return super.onStartCommand(intent, flags, startId);
	}
}
