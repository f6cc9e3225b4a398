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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving Playlist files on a background thread.<br/>
 */
public class Radio257320_PlaylistManager extends IntentService
{
	/****************************************
	 * constants
	 ****************************************/

	// name of the preferences file holding the persisted status
	private static final String	PREFS_NAME	= "com.mivorio.dev661033.app964542.Radio257320.PlaylistManager";

	// action name prefix
	private static final String	ACTION_PREFIX		= "com.mivorio.dev661033.app964542.Radio257320.PlaylistManager.";
	// actions
	private static final String	ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
	private static final String	ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";
	private static final String	ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	private static final String	ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
	
	// extras
	private static final String	EXTRA_PREFIX					= "com.mivorio.dev661033.app964542.PlaylistManager.extra.";
	private static final String	EXTRA_FILENAME					= EXTRA_PREFIX + "FILENAME";
	private static final String	EXTRA_MAX_AGE_MILLISECS			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String	EXTRA_STATUS					= EXTRA_PREFIX + "STATUS";
	private static final String	EXTRA_PLAYLIST_ID				= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String	EXTRA_FILES_RES_ID				= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID				= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// broadcast action name prefix
	public static String BROADCAST_PREFIX()
	{
		return(ACTION_PREFIX);
	}
	/**
	 * Broadcast actions share the service's action prefix, so a broadcast action must never reuse
	 * a suffix already used by an ACTION_ constant.
	 */
	private static final String	BROADCAST_PREFIX	= BROADCAST_PREFIX();
	// broadcast actions
	private static final String	BROADCAST_PLAYLIST_LOADED		= BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String	BROADCAST_ERROR					= BROADCAST_PREFIX + "broadcast.ERROR";

	/****************************************
	 * members
	 ****************************************/

	// dynamic state
	private volatile Playlist.PlaylistLoader	loader					= null;
	private volatile Playlist.PlaylistExpander	expander				= null;
	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus				status					= PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread; nothing in this
	 * class resets it to false, so it stays true for the life of this instance.
	 */
	private volatile boolean					cancelled;

	private LocalBroadcastManager	broadcastManager = null;

	// the playlist loaded or expanded by this service
	private static Playlist	currentPlaylist	= null;

	/****************************************
	 * static methods
	 ****************************************/

	// creates an intent with action = ACTION_LOAD
	static Intent createLoadIntent(Context context, String radioMessageFileFilename)
	{
		Intent in = new Intent(ACTION_LOAD, null, context, Radio257320_PlaylistManager.class);
		in.putExtra(EXTRA_FILENAME, radioMessageFileFilename);
		// 0 == never expire the cache
		in.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(in);
	}

	/**
	 * Reads the persisted status, so it reflects the last step of any instance. valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return(retval);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * The playlist loaded or expanded by this {@link android.app.IntentService}.
	 * Note that if this app is restarted, this value will be null.
	 */
	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	/**
	 * Returns a flag to indicate if this IntentService is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean retval = getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
		return(retval);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// return true during LOADING and EXPANDING
		boolean retval = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return(retval);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// return true during SAVING and EXPANDING
		boolean retval = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return(retval);
	}

	/****************************************
	 * instance methods
	 ****************************************/

	public Radio257320_PlaylistManager()
	{
		super("Radio257320_PlaylistManager");
	}

	/**
	 * gets the local broadcast manager<br/>
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running loader (unless saving) and a running expander
	 */
	@Override
	public void onDestroy()
	{
		// savePlaylist reuses the loader field, so during SAVING the loader is left alone and the
		// write is not cut short.
		if(status != PlaylistStatus.SAVING)
		{
			// don't cancel saving
			if(loader != null)
			{
				if(loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * handle the requested action and publish a broadcast message<br/>
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// we've been asked to load a playlist file
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the default is one day (1000 * 60 * 60 * 24 =
				// 86,400,000 ms); createLoadIntent always supplies 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
				// sanity
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					// send an ERROR broadcast event
					sendErrorBroadcast(filename, null);
					return;
				}

				// create and run the loader which executes in the current thread
				final Playlist playList = loadPlaylist(filename, maxAgeMillis);

				// This local shadows the field and also reports a cancelled loader or an expander
				// left from an earlier action.
				boolean cancelled = this.cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled();
		
				if(cancelled == true)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// send an ERROR broadcast event
					sendErrorBroadcast(filename, null);
					return;
				}
				else
				{
					// A null playlist means STALE, NOT_FOUND or ERROR_LOADING, and the status
					// extra tells the receiver which one.
					if(playList == null)
					{
						// send a PLAYLIST_NOT_LOADED broadcast event
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						return;
					}
				}

				// send a PLAYLIST_LOADED broadcast event
				if(playList != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so receivers can call
					// getCurrentPlaylist() straight away.
					currentPlaylist = playList;
					// include the playlist id
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playList.id);
					broadcastManager.sendBroadcast(broadcast);
				}

			}
			// we've been asked to expand the current Playlist
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// take the current Playlist
				final Playlist playlist = currentPlaylist;
				if(playlist != null)
				{
					final String playlist_id = playlist.id;

					// All four ids must name string-array resources. A missing extra stays 0,
					// which is not a valid resource id, and getStringArray then throws.
					final int localSourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int localTitleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int localDescriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int localTrackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// optional, only set if the client wants to save after expanding the playlist
					final String localPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(localPlaylistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// send an ERROR broadcast event
						sendErrorBroadcast(null, playlist.id);
						return;
					}
					else
					{
						// create and run the expander which executes in the current thread
						if(playlist != null)
						{
							Resources resources = getResources();
							if(resources != null)
							{
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
								if(expander != null)
								{
									String[] files = resources.getStringArray(localSourceId);
									String[] titles = resources.getStringArray(localTitleId);
									String[] descriptions = resources.getStringArray(localDescriptionId);
									String[] trackTypes = resources.getStringArray(localTrackTypeId);
									// The expander starts from the playlist's existing entries,
									// and expand appends the resource arrays to them.
									expander.files = playlist.files;
									expander.titles = playlist.titles;
									expander.descriptions = playlist.descriptions;
									expander.trackTypes = playlist.trackTypes;
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					boolean expanderCancelled = false;
					if(expander != null)
					{
						expanderCancelled = expander.isCancelled();
					}
					if(expanderCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist_id);
					}
					else if(expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded copy of the playlist.
						AudioService.onPlaylistExpanded(expanded);

						// send a PLAYLIST_EXPANDED broadcast event
						if(expanded != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							// include the playlist id
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// if requested, save the expanded playlist to the playlist file
						if(saveAfterExpanding)
						{
							// overwrite the old playlist
							savePlaylist(expanded, localPlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// send an ERROR broadcast event
						sendErrorBroadcast(null, playlist_id);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// send an ERROR broadcast event
					sendErrorBroadcast(null, null);
					return;
				}
			}
			// save the current playlist to the given file
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// This is null if nothing was loaded or set in this process, and savePlaylist then
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// save the current playlist to the specified file
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// capture this action in order to cancel the current task
		if (intent != null)
		{
			final String action = intent.getAction();
			// IntentService runs queued intents one at a time, so a CANCEL handled in
			// onHandleIntent would arrive only after the running task. It is handled here on the
			// main thread instead.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// cancel the loader
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// cancel the expander, if set
				if(expander != null)
				{
					expander.cancel();
				}
				// and stop
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * synchronous
	 * loads the playlist file, unless maxAgeMillis is positive and the cached version is older than that
	 * @param fileLocation
	 * @param maxAgeMillis
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String fileLocation, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before open(), so the time spent opening does not count toward
				// the cache age.
				long now = System.currentTimeMillis();
				loader.load(this, fileLocation);
				if(loader.isCancelled() == false && loader.hasFailed() == false)
				{
					long diff = now - loader.timestamp;
					// With a one-day limit, a cache written two days ago gives a diff of
					// 172,800,000 > 86,400,000, which is STALE. A negative diff means the cache
					// timestamp lies in the future, and that is also treated as STALE.
					if (maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	
						// pass the loaded playlist to the AudioService
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(result);
	}

	/**
	 * synchronous (serializes the specified Playlist instance to disk)
	 * @param playlist
	 * @param fileUrl
	 */
	private void savePlaylist(Playlist playlist, String fileUrl)
	{
		if(playlist == null || fileUrl == null || "".equals(fileUrl))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileUrl, null);
			return;
		}

		
		setStatus(PlaylistStatus.SAVING);

		// The loader is stored in the field so that onStartCommand and onDestroy can see it while
		// the save runs.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, fileUrl);
			setStatus(PlaylistStatus.SAVED);

			// send a PLAYLIST_SAVED broadcast event
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// include the file name
			broadcast.putExtra(EXTRA_FILENAME, fileUrl);
			broadcastManager.sendBroadcast(broadcast);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileUrl, null);
		}
	}
	
	/**
	 * Must run before any sendErrorBroadcast, because the broadcast copies the current status.
	 * commit() writes synchronously on the worker thread, so getStatus sees the value at once.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// save the value for the invoking method
		this.status = status;
		// and persist the state, in case the OS kills the service and the user relaunches it from scratch
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		// send an ERROR broadcast event
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell the cause apart, for example CANCELLED_LOADING from
		// ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
