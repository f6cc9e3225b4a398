/*
 * Runs playlist work on the IntentService's single worker thread: onHandleIntent dispatches load,
 * expand and save actions and reports each outcome as a local broadcast. Each step also writes a
 * PlaylistStatus into private SharedPreferences, so the static helpers such as isLoading can read
 * progress from any ContextWrapper. A successful load or expand stores its playlist in the static
 * sCurrentPlaylist, which later expand and save intents act on, so a load or setCurrentPlaylist
 * must come first. A cancel intent is caught in onStartCommand on the main thread, where it flags
 * the loader, the expander and the cancelled field that onHandleIntent checks once the work
 * returns.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Radio257249_PlaylistManager extends IntentService
{
  /**
   * Actions and broadcasts are built from PREFIX, while extras use EXTRA_PREFIX, a different
   * string, so receivers must match on these constants rather than on hand-built keys.
   */
  private static final String PREFIX = "com.mivorio.dev661033.app964542.Radio257249.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app964542.PlaylistManager.";
  private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257249.PlaylistManager";
  
  public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  public static final String ACTION_LOAD = PREFIX + "action.LOAD";
  public static final String ACTION_SAVE = PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  
  /**
   * Yields the same key string as BCAST_EXTRA_FILENAME, so the load, expand and save intents and
   * the broadcasts all carry the file name under one key.
   */
  public static final String LOAD_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public static final String LOAD_EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  
  public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  
  public static final String BCAST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public static final String BCAST_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public static final String BCAST_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	public static final String EXPAND_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXPAND_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXPAND_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXPAND_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXPAND_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so it outlives a single service instance; it is replaced only by a successful load or
   * expand, or by setCurrentPlaylist.
   */
  private static Playlist sCurrentPlaylist = null;
  
  //---------------------------------------------------------------------------
  // instance
  //---------------------------------------------------------------------------
  private volatile Playlist.PlaylistLoader loader = null;
  /**
   * Volatile because the worker thread creates these while onStartCommand and onDestroy read them
   * on the main thread; each load or save assigns a new loader.
   */
  private volatile Playlist.PlaylistExpander expander = null;

  /**
   * Mirrored into preferences by setStatus; broadcastError and the not-loaded broadcast send its
   * name, so it must be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * Set only by a cancel intent; once true, a load on this instance reports CANCELLED_LOADING even
   * if it succeeded, and an expand stops before building anything.
   */
  private volatile boolean cancelled;

  public Radio257249_PlaylistManager()
  {
  	super("Radio257249_PlaylistManager");
  }

	/**
	 * A max age of 0 disables the age check in loadPlaylist, which only runs for positive values;
	 * without this extra onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
	  Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, 
				Radio257249_PlaylistManager.class);
		loadIntent.putExtra(LOAD_EXTRA_FILENAME, filename);
		long maxAge = 0;
		loadIntent.putExtra(LOAD_EXTRA_MAX_AGE, maxAge);
		return loadIntent;
	}

  /**
   * @return A playlist or <code>null</code>
   */ 
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
  	// Returns null on cancel, failure, stale file, missing file or I/O error, and every case
  	// except cancel records its own status; only a fresh load builds a playlist and notifies
  	// AudioService.
  	Playlist playlist = null;    
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
    	try
    	{
    		// Take the current time before the file is opened.
    		
    		long now = System.currentTimeMillis();
    		
    		loader.load(this, filename);
    		
    		// Exit if the loader was cancelled or failed.
    		
    		if (loader.isCancelled() || loader.hasFailed())
    		{
    			// A cancel leaves the status as set by the caller (LOADING); a failed load sets
    			// ERROR_LOADING, which the not-loaded broadcast reports.
    			if (loader.hasFailed())
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			return playlist;
    		}
    		
      	// Example: now 10,000,000 and timestamp 9,000,000 give an age of 1,000,000 ms, within the
      	// one-day default of 86,400,000 ms; a negative age (a timestamp after now) also counts as
      	// stale below.
      	long age = (now - loader.timestamp);
        
        if (maxAgeMilliSecs > 0)
        {
        	if ((age < 0) || (age > maxAgeMilliSecs))
        	{
        		// Playlist is older than allowed.
        		
      			setStatus(PlaylistStatus.STALE);
        		
      			return null;
        	}
        }

      	// Runs only after the age check, so a stale file is never turned into a playlist.
      	playlist = loader.getPlaylist(this);

      	setStatus(PlaylistStatus.FRESH);
      	
      	// AudioService hears of the playlist before onHandleIntent publishes it as
      	// sCurrentPlaylist and broadcasts it.
      	AudioService.onPlaylistLoaded(playlist);
        	
    	}
    	catch (FileNotFoundException e)
    	{
    		// Must stay ahead of the IOException catch, its superclass, so a missing file is
    		// reported as NOT_FOUND and not as ERROR_LOADING.
    		setStatus(PlaylistStatus.NOT_FOUND);
    	}
      catch (IOException e)
      {
      	e.printStackTrace();
      	setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }

  /**
   * Gives UNKNOWN when no status was ever written; setStatus stores the enum name, which valueOf
   * turns back into the constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
  	PlaylistStatus result = PlaylistStatus.UNKNOWN;
  	
  	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  	
  	if (prefs != null && prefs.contains("STATUS"))
  	{
  		String statusName = 
  				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
  		
  		result = PlaylistStatus.valueOf(statusName);
  	}
  	
  	return result;
  }

  public static String getActionPrefix() {
    return PREFIX;
  }

  static void setCurrentPlaylist(Playlist pl) { sCurrentPlaylist = pl; }

  /**
   * An empty or null name, or a null playlist, is reported as ERROR_SAVING without touching the
   * loader; otherwise a new loader wraps the playlist, so a cancel during the save reaches this
   * loader.
   */
  private void savePlaylist(Playlist pl, String filename) {
    if (pl == null || filename == null || "".equals(filename))
    {
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(pl);
        if (loader != null)
          try
          {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent bCast = new Intent();
            bCast.setAction(BROADCAST_PLAYLIST_SAVED);
            bCast.addCategory(Intent.CATEGORY_DEFAULT);
            bCast.putExtra(BCAST_EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(bCast);


          }
          catch (IOException e)
          {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
          }

    }

  }
  
  private void setStatus(PlaylistStatus ps)
  {
  	// commit writes synchronously, so a readStatus from another component right after this call
  	// sees the new value.
  	status = ps;
  	
  	// Store status in prefs.
  	
  	SharedPreferences prefs = 
  			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  	
  	if (prefs != null)
  	{
  		SharedPreferences.Editor editor = prefs.edit();
  		
  		if (editor != null)
  		{
  			editor.putString("STATUS", ps.name());
  			
  			editor.commit();
  		}
  	}
  }
  
  private void broadcastError(String filename, String playlistId)
  {
  	Intent bCast = new Intent();
    bCast.setAction(BROADCAST_ERROR);
    bCast.addCategory(Intent.CATEGORY_DEFAULT);
    // Always carries the current status, which tells receivers which step failed.
    bCast.putExtra(BCAST_EXTRA_STATUS, status.name());
    
    if (filename != null)
    {
    	bCast.putExtra(BCAST_EXTRA_FILENAME, filename);
    }
    
    if (playlistId != null)
    {
    	bCast.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(bCast);
  }
  
  static Playlist getCurrentPlaylist() { return sCurrentPlaylist; }
  
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		
		// EXPANDING counts as loading as well, so callers treat an expansion as a load still in
		// progress.
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If loading in progress terminate.

		if (!status.equals(PlaylistStatus.SAVING)) {
			// Skipped while the status is SAVING, so a save in progress is left to finish; the
			// expander below is cancelled whatever the status.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) 
			{
				// Set before the file name is checked, so readers see LOADING even for a request
				// that fails at once.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(LOAD_EXTRA_FILENAME);
				// Defaults to one day (1000 × 60 × 60 × 24 = 86,400,000 ms) when the extra is
				// absent.
				final long maxAgeMilliSecs = 
						intent.getLongExtra(LOAD_EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist result = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Checked before the result, so cancellation wins even when a playlist was
					// loaded, and that playlist is dropped.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result == null)
					{
						// Broadcast PLAYLIST_NOT_LOADED.
						Intent bCast = new Intent();
						bCast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bCast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						bCast.putExtra(BCAST_EXTRA_STATUS, status.name());
						bCast.putExtra(BCAST_EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bCast);
					}
					else
					{
						if (result != null)
						{
							Intent bCast = new Intent();
							bCast.setAction(BROADCAST_PLAYLIST_LOADED);
							bCast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only here on success, so a failed load leaves the previous
							// playlist in place for expand and save.
							sCurrentPlaylist = result;
			        bCast.putExtra(BCAST_EXTRA_FILENAME, filename);
              bCast.putExtra(BCAST_EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(bCast);
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Read once into a local, so every later step of this expansion uses the same
				// playlist even if the static is replaced.
				Playlist currentPlaylist = sCurrentPlaylist;
				
				if (currentPlaylist != null)
				{
					String id = currentPlaylist.id; 
				
					// Each resource id defaults to 0 when its extra is missing.
					int filesResource = intent.getIntExtra(EXPAND_EXTRA_FILES_RES_ID, 0);
					
					int titlesResource = intent.getIntExtra(EXPAND_EXTRA_TITLES_RES_ID, 0);
					
					int descriptionsResource = intent.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
					 
					int typesResource = intent.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(LOAD_EXTRA_FILENAME);
					
					// A null name passes this test, so with the flag set savePlaylist runs and
					// reports ERROR_SAVING after the EXPANDED broadcast.
					boolean save = !"".equals(filename) 
							&& intent.getBooleanExtra(EXPAND_EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							// The new expander keeps the playlist's id and folder, and the author,
							// description, image and link are copied over below.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
							
							if (expander != null)
							{
								String[] filesArr = res.getStringArray(filesResource);
								String[] titlesArr = res.getStringArray(titlesResource);
								String[] descriptionsArr = res.getStringArray(descriptionsResource);
								String[] typesArr = res.getStringArray(typesResource);
								
		            expander.author = currentPlaylist.author;
		            expander.description = currentPlaylist.description;
		            expander.imageUrl = currentPlaylist.imageUrl;
		            expander.link = currentPlaylist.link;
								
								playlist = expander.expand(filesArr, titlesArr, descriptionsArr, typesArr).build();
							}
						}
					}
										
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else
					{
						if (playlist != null)
						{
							// Order: status EXPANDED, AudioService told, sCurrentPlaylist replaced
							// and broadcast, then the optional save moves the status on to SAVING
							// and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
              // AudioService is given the expanded result.
              AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null)
							{
								Intent bCast = new Intent();
								bCast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bCast.addCategory(Intent.CATEGORY_DEFAULT);
								sCurrentPlaylist = playlist;
		            bCast.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bCast);
							}
							
							if (save)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}	
				else
				{
					// Current Playlist is null.
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is neither a file name nor an id to report.
					broadcastError(null, null);
				}
				
			}
			else if(ACTION_SAVE.equals(action)) 
			{
				// savePlaylist sets SAVING again on its valid path, or ERROR_SAVING on bad input.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(LOAD_EXTRA_FILENAME);
				savePlaylist(sCurrentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) 
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread while onHandleIntent may be busy on the worker thread, which is
		// why cancellation acts here instead of waiting its turn in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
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
		
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
