/*
 * Loads a playlist from a file, expands the current playlist with entries read from string-array
 * resources, and saves it, reporting each outcome by local broadcast. Intents run one at a time on
 * the IntentService worker thread. A static lastPlaylist carries state between intents: LOAD sets
 * it, EXPAND reads and replaces it, and SAVE writes it out. Every status change goes to a volatile
 * field and to private SharedPreferences, so the static helpers can query progress from any
 * context. Cancel intents are caught in onStartCommand on the main thread and set flags that the
 * worker checks after loading and before and after expanding.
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

public class Radio257246_PlaylistManager extends IntentService {
	
	public Radio257246_PlaylistManager()
	{
		super("Radio257246_PlaylistManager");
	}

	/**
	 * Request actions use the "action." prefix and are handled by this service; result actions use
	 * the "broadcast." prefix and are sent through LocalBroadcastManager.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257246.PlaylistManager.";
	private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";	
		private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
		private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
		private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
		private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
		private static final String ACTION_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
	private static final String ACTION_PREFIX_PLAYLISTMANAGER = ACTION_PREFIX + "action.";
		private static final String ACTION_LOAD = ACTION_PREFIX_PLAYLISTMANAGER + "LOAD";
		private static final String ACTION_EXPAND = ACTION_PREFIX_PLAYLISTMANAGER + "EXPAND";
		private static final String ACTION_SAVE = ACTION_PREFIX_PLAYLISTMANAGER + "SAVE";
		private static final String ACTION_CANCEL = ACTION_PREFIX_PLAYLISTMANAGER + "CANCEL";
	private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app964542.PlaylistManager.extra.";
		public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
		public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
		public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
		public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The action prefix without its trailing dot.
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	private LocalBroadcastManager broadcastManager;
		
	private static final String STATUS_PREF = "STATUS";
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * runs on the worker thread; setStatus keeps the stored copy in step with this one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance within the process and is also read and
	 * written through the static accessors below.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Set in onStartCommand when a cancel arrives; onHandleIntent reads it after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string is turned back into the
	 * enum by its exact constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(STATUS_PREF))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file that loads without failing
	 * is used whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String fromFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257246_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fromFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);		
		
		return intent;
	}
	
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While a save is in progress the loader is left alone so the write can finish; otherwise a
	 * pending or running load is marked cancelled, and a running or pending expansion is cancelled
	 * in either case.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * commit writes synchronously, so readStatus called from elsewhere sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString(STATUS_PREF, newStatus.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * The current status goes into the broadcast so receivers can tell which failure it was, for
	 * example ERROR_SAVING against CANCELLED_LOADING.
	 */
	private void broadcastError(String fromFilename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(fromFilename != null)
			intent.putExtra(EXTRA_FILENAME, fromFilename);

		if(playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * The playlist is wrapped in a PlaylistLoader, which does the writing; this replaces the
	 * loader field, so onDestroy then sees this loader. On success the status becomes SAVED and
	 * PLAYLIST_SAVED carries the filename; an IOException or a missing playlist or filename gives
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null)
			{
				return;
			}
			 
			try
			{
				loader.save(this, filename);
					
				setStatus(PlaylistStatus.SAVED);
					
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(intent);
			}
			catch(IOException e)
			{
				e.printStackTrace();
					
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
			    // Without the extra the default is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms;
			    // createLoadIntent always puts 0 instead.
			    final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			    
			    if(filename == null || "".equals(filename))
			    {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
			    }
			    else
			    {
			    	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			    								
					// Cancellation is checked before the result, so a cancel arriving during the
					// load is reported as CANCELLED_LOADING even when a playlist came back.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist == null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcast);
					}
					else if(playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before broadcasting, so a receiver that calls getLastPlaylist
						// gets the new list; the status stays FRESH as loadPlaylist left it.
						lastPlaylist = playlist;

						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcast);
					}		
			    }
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion always starts from the last loaded or expanded playlist, not from a
				// file.
				Playlist baseList = lastPlaylist;
				
				if(baseList == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String baseListID = baseList.id;
					
					Playlist expandedList = null;
										
					// Each id is passed straight to getStringArray, so callers supply all four
					// array ids.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty target filename turns saving off; otherwise the flag comes from the
					// extra and defaults to false.
					boolean shouldSave = ("".equals(saveToFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before this point stops the intent here, with no
					// expander created and lastPlaylist unchanged.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseList.id);
						expandedList = null;
						return;
					}
					else if(baseList == null)
					{
						expandedList = null;
					}
					else
					{
						final Resources resources = getResources();
					
						if(resources == null)
						{						
							expandedList = null;
						}
						else
						{
							// The expander starts from the base list's id and folder, and the
							// lines after it copy the current index, repeat and shuffle modes and
							// position, so the expanded list keeps the playback state.
							expander = new Playlist.PlaylistExpander(baseList.id, baseList.folder);
			
							if(expander == null)
							{
								expandedList = null;
							}
							else
							{
								String[] fileNames = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								expander.currentIndex = baseList.getCurrentIndex();
								expander.repeatMode = baseList.repeatMode;
								expander.shuffleMode = baseList.shuffleMode;
								expander.position = baseList.position;
								
								expandedList = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expansion is reported ahead of a null result, so a cancelled
					// run never shows up as ERROR_EXPANDING.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseListID);
					}
					else if(expandedList == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseListID);
					}
					else if(expandedList != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the expanded list, before lastPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedList);					
						
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced only after AudioService has the expanded list and before the
						// broadcast, so receivers read the new list.
						lastPlaylist = expandedList;

						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
						
						broadcastManager.sendBroadcast(broadcast);
						
						// Saving happens in the same intent, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if(shouldSave)
						{
							savePlaylist(expandedList, saveToFilename);
						}
					}	
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again when its inputs are present, or ERROR_SAVING when
				// the playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}	
	
	/**
	 * Returns a playlist only when the status ends as FRESH, and null in every other case. The
	 * time is taken before loading, and the age is now minus the loader's timestamp. Example: with
	 * maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the age is over the limit
	 * and the status becomes STALE. A timestamp later than now gives a negative age and is also
	 * STALE, while a maxAgeMillis of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
									
		if(loader != null)
		{ 
			try
			{
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);			
			
				// A cancelled load leaves the status at LOADING and returns null; onHandleIntent
				// then sees the cancelled loader and reports CANCELLED_LOADING.
				if(!loader.isCancelled())
				{
					if(!loader.hasFailed())
					{						
						boolean useIt = true;
						
						long age = now - loader.timestamp;

						if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
							useIt = false;
							
						if(useIt)
						{
							playlist = loader.getPlaylist(this);
							
							setStatus(PlaylistStatus.FRESH);
						
							// AudioService receives the playlist here, before onHandleIntent
							// stores it in lastPlaylist and broadcasts.
							AudioService.onPlaylistLoaded(playlist);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		
		return playlist;
	}
	
	/**
	 * Runs on the main thread when each intent arrives, so a cancel takes effect even while the
	 * worker is busy. The cancel intent still goes on to super and is queued, and it reaches the
	 * empty ACTION_CANCEL branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if(expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
