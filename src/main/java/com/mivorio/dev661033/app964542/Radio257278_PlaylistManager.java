package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Background service ({@link IntentService}) that loads, expands and saves playlists.
 * <p>
 * The service keeps its current status in shared preferences and reports the results of
 * its work to listeners through local broadcasts. The playlist most recently loaded or
 * expanded is kept as the "current playlist".
 * <p>
 * Cancellation requests are handled in onStartCommand(), so that they take effect while
 * another request is still being processed.
 */
public class Radio257278_PlaylistManager
extends
IntentService {


	/////////////////////////////////////////////
	/////////////////////////////////////////////
	//                                         //
	//                  FIELDS                 //
	//                                         //
	/////////////////////////////////////////////
	/////////////////////////////////////////////

	public static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257278.PlaylistManager.";

	// Constants for processing of Intents received by playlist manager service.
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// Constants for use in broadcasting events raised by the playlist manager service.
	public static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR      = ACTION_PREFIX + "broadcast.ERROR";

	// Constants for use with Intent extras.
	public static final String EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME                = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID             = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                  = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID            = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID           = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";


	// PRIVATE DATA MEMBERS ///////////////////

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;


	/////////////////////////////////////////////
	/////////////////////////////////////////////
	//                                         //
	//                METHODS                  //
	//                                         //
	/////////////////////////////////////////////
	/////////////////////////////////////////////

	public Radio257278_PlaylistManager() {
		// IntentService uses this name for its single worker thread, so all requests run one at a
		// time in arrival order.
		super("Radio257278_PlaylistManager");
	}

	
	/**
	 * Utility methods for forming a <b>load</b> intent for this service. 
	 * @param ctx   The context in which the intent is used.
	 * @param filename Filename of the playlist to be loaded.
	 * @return      The <b>load</b> intent, configured for this service.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD
				, null
				, ctx
				, Radio257278_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero disables the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Loads a playlist from its source file. 
	 * Returns the loaded playlist, or null if the loading operation was unsuccessful.
	 * @param filename           Filename of the playlist file to load.
	 * @param maxAgeMillisecs    The maximum age that a (cached) version of the playlist may have; zero or less for no limit.
	 * @return                   The loaded playlist, or null if the load was unsuccessful.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// Kept in a field, not a local, so onStartCommand() and onDestroy() can cancel it from the
		// main thread while it runs here.
		playlistLoader = new Playlist.PlaylistLoader();
		if(null != playlistLoader) {
			try {
				// The clock is read before opening, so the age is measured from the start of the
				// request. Example: a timestamp 30 minutes old gives 1,800,000 ms, within a
				// 24-hour limit of 86,400,000 ms.
				final long nowMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(
					(playlistLoader.isCancelled() != true)
					&&
					(playlistLoader.hasFailed() != true)
				) {
					// A timestamp later than now gives a negative age, which counts as stale
					// unless the age check is disabled.
					final long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
					// Zero or a negative limit accepts any age; otherwise the age must lie in
					// 0..maxAgeMillisecs inclusive.
					if(
						(maxAgeMillisecs <= 0)
						||
						(
							(ageMillisecs >= 0)
							&&
							(ageMillisecs <= maxAgeMillisecs)
						)
					) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent()
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						// A stale file returns null, so the caller broadcasts PLAYLIST_NOT_LOADED
						// with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(java.io.FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// If the loader reports cancelled after open(), no status is set here and null is
		// returned, so the status set by the caller remains.
		return result;
	}


	/**
	 * Sets the current playlist.
	 * @param p The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		Radio257278_PlaylistManager.currentPlaylist = p;
	}


	/**
	 * Returns the playlist manager status, loaded from shared preferences.
	 * @param ctx The context in which to get the playlist manager's notion of the status.
	 * @return    The playlist manager status.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must use the same preferences file and "STATUS" key as setStatus(), so other components
		// can read the status without binding to the service.
		SharedPreferences settings = ctx.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257278.PlaylistManager", Context.MODE_PRIVATE);
		if(
			(null != settings)
			&& settings.contains("STATUS")
		) {
			// The stored text must be a PlaylistStatus constant name; valueOf() throws
			// IllegalArgumentException for any other string, so renaming a constant breaks reading
			// a previously stored value.
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}


	/**
	 * Returns a prefix string for use with playlist manager Intent constants. 
	 * @return Prefix string for use with playlist manager Intent constants.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	/**
	 * Saves a playlist file to its destination file. 
	 * @param playlist      Playlist to save to the destination file.
	 * @param filename      Destination filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if ( (playlist != null) && (filename != null) && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field; because status is SAVING, onDestroy() leaves this
			// loader uncancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					//Notify via broadcast that the playlist has saved successfully.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here keeps the success path from reaching the error status below.
					return;
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid arguments or when write() throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * Sets the playlist manager service status, stored in shared preferences.
	 * @param status  The new status to store in shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError() and the NOT_LOADED broadcast read
		// it. commit() writes synchronously, so getStatus() sees the value once this returns.
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257278.PlaylistManager", Context.MODE_PRIVATE);
		if(null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if(null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Broadcasts details of a (playlist manager) error to any listeners.
	 * @param filename      Playlist filename, or null if not available.
	 * @param playlistRef   Playlist identifier, or null if not available.
	 */
	private void broadcastError(String filename, String playlistRef) {
		//Notify any listeners of the error and the current status.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the field's status, so setStatus() must be called before this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != playlistRef) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistRef);
		}
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Returns the current playlist, being the playlist most recently loaded, expanded or set.
	 * @return The "current playlist".
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Indicates whether the playlist manager status is set to EXPANDING.
	 * @param context The context in which to check the playlist manager status.
	 * @return    True if the playlist manager status is set to EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}


	/**
	 * Indicates whether the playlist manager status is set to LOADING or EXPANDING.
	 * @param context The context in which to check the playlist manager status.
	 * @return    True if the playlist manager status is set to LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus managerStatus = getStatus(context);
		return 
				(PlaylistStatus.LOADING == managerStatus)
				|| (PlaylistStatus.EXPANDING == managerStatus) ;
	}


	/**
	 * Indicates whether the playlist manager status is set to SAVING or EXPANDING.
	 * @param context The context in which to check the playlist manager status.
	 * @return    True if the playlist manager is set to SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus managerStatus = getStatus(context);
		return 
				(PlaylistStatus.SAVING == managerStatus)
				|| (PlaylistStatus.EXPANDING == managerStatus) ;
	}


	/**
	 * Called by the Android system when this service is created. 
	 * Initialises the playlist manager service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so no request may be handled before onCreate().
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Called by the Android system when this service is destroyed. 
	 * Cleans up the playlist manager service when it is no longer required.
	 */
	@Override
	public void onDestroy() {
		//Cancel any active playlist loader operation, unless a save is in progress.
		if(
			(PlaylistStatus.SAVING != this.status)
			&& (null != playlistLoader)
			&& (
				playlistLoader.isPending()
				||
				playlistLoader.isRunning()
			)
		) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		//Cancel any playlist expansion operation.
		if(
			(null != playlistExpander)
			&& (
				playlistExpander.isPending()
				|| playlistExpander.isRunning()
			)
		) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Called by the Android system when a new command is sent to the playlist manager service. Executes the command and notifies listeners accordingly.
	 * @param intent The action-specific command to execute.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (24*60*60*1000 = 86,400,000 ms, within int range) applies
				// only when the extra is absent; createLoadIntent() always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ( (filename != null) && !"".equals(filename) ) {
					final Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, so a cancel arriving mid-load
					// overrides a successful result. A cancelled expander also counts.
					if(
						cancelled
						|| (	(null != playlistLoader)
								&& playlistLoader.isCancelled()	)
						|| (	(null != this.playlistExpander)
								&& this.playlistExpander.isCancelled()	)
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(pl != null) {
						//Notify any listeners that the playlist has loaded successfully.
						if (pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so listeners calling getCurrentPlaylist()
							// receive the new playlist.
							currentPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						//Notify any listeners that the playlist failed to load or was stale.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Lets listeners distinguish STALE, NOT_FOUND and ERROR_LOADING, or
						// LOADING when the loader stopped without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist; expansion builds a new playlist from it, and
				// the ID is kept for error broadcasts.
				Playlist oldPl = currentPlaylist;
				Playlist newPl = null;
				String oldPlId  = (null != oldPl ? oldPl.id : null);
				if(null != oldPl) {
					//Get the IDs of the string arrays containing the files, track names, descriptions and track types associated with the playlist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Get the filename to saved the expanded playlist as.
					final String newPlFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Determine whether to save the expanded playlist or not.
					final boolean doWriteExpandedPlaylist = 
						"".equals(newPlFilename)
						? false :
							intent
							.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING
									, false
							);
					// A cancel already received skips building the expander altogether.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPl.id);
						return;
					}
					else if(
						(null != oldPl) 
						&&
						(null != getResources())
					) {
						playlistExpander = new Playlist.PlaylistExpander(oldPl.id, oldPl.folder);
						if(playlistExpander != null) {
							String[] files = getResources().getStringArray(filesResId);
							String[] titles = getResources().getStringArray(titlesResId);
							String[] descriptions = getResources().getStringArray(descriptionsResId);
							String[] trackTypes = getResources().getStringArray(trackTypesResId);
							// Playback state is copied so the expanded playlist resumes at the
							// same track, modes and position.
							playlistExpander.currentIndex = oldPl.getCurrentIndex();
							playlistExpander.repeatMode = oldPl.repeatMode;
							playlistExpander.shuffleMode = oldPl.shuffleMode;
							playlistExpander.position = oldPl.position;
							newPl = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel during expansion takes precedence over a built playlist.
					if(
						(null != playlistExpander)
						&& playlistExpander.isCancelled()
					) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlId);
					}
					else if (newPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, while currentPlaylist
						// still refers to the playlist as it was before expansion.
						AudioService.onPlaylistExpanded(newPl);
						//Notify any listeners that the playlist has expanded successfully.
						if (newPl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so listeners read the expanded
							// playlist.
							currentPlaylist = newPl;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						//Save the expanded playlist (directly to its corresponding playlist file).
						if(doWriteExpandedPlaylist) {
							// Saving follows the EXPANDED broadcast, so listeners then get either
							// PLAYLIST_SAVED or an error, and status moves from EXPANDED to
							// SAVING.
							savePlaylist(newPl, newPlFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlId);
					}
				}
				else {
					// No current playlist exists, so oldPlId is null and the error broadcast
					// carries no playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist() report ERROR_SAVING.
				Playlist pl = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancellation is handled in onStartCommand().
			}
		}
	}


	/**
	 * Called by the Android system when a new command is sent to the playlist service. Handles cancellation requests.
	 * @param intent    The action-specific command to execute.
	 * @param flags     Intent-specific flags.
	 * @param startId   A unique ID for this start operation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent() runs on the worker thread, so a cancel
		// reaches work already in progress; the volatile fields make the flags visible across
		// threads.
		if(
			(null != intent)
			&& ACTION_CANCEL.equals(intent.getAction())
		) {
			//Handle cancellation of playlist manager operations.
			cancelled = true;
			// The cancelled flag is read by both the load and expand branches of onHandleIntent().
			if(null != playlistLoader) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(null != playlistExpander) {
				playlistExpander.cancel();
			}
			// stopSelf() with no start ID stops the service even if other commands are queued, and
			// onDestroy() then cancels any running loader and expander again.
			stopSelf();
		}
		// The super call queues every intent, CANCEL included; CANCEL then reaches
		// onHandleIntent(), where it has no effect.
		return super.onStartCommand(intent, flags, startId);
	}


}
