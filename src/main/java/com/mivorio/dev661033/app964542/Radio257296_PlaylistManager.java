package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Handles managing instances of playlists, including loading, expanding and
 * saving to storage.</p>
 */
public class Radio257296_PlaylistManager extends IntentService {

	/**
	 * <p>The actual playlist we're managing.</p>
	 */
	private static Playlist currentPlaylist;

	/**
	 * Actions use this prefix and extras use EXTRA_PREFIX, so senders and receivers must use these
	 * constants rather than building keys.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257296.PlaylistManager.";

	/** Action to load a track list. */  
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/** Action to expand a loaded playlist. */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** Action to save the current playlist to storage. */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/** Action to cancel a background operation. */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/** Broadcast when a playlist has been loaded. */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/** Broadcast when a playlist has not or can't be loaded. */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcast when a playlist has been expanded. */
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast when a playlist has been saved. */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** Broadcast when an error has occurred, ie loading/expanding/saving failed. */
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	static final String EXTRA_PREFIX = "com.mivorio.dev661033.app964542.PlaylistManager.";
	
	/** Used to pass status to activities. */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/** Used to pass the ID of the playlist to broadcast receivers. */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/** Used when loading or saving a playlist, to specify the storage file to be used. */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /** How old a playlist can be before expiring, when loading from a file. */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/** Resource ID for the file track list. */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/** Resource ID for the titles track list. */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/** Resource ID for the descriptions track list. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/** Resource ID for the track types track list. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/** True if the playlist should be saved to storage after expanding. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Renaming this file loses the persisted status, and getStatus would report UNKNOWN.
	 */
	private static final String PREFERENCE_FILE = "com.mivorio.dev661033.app964542.Radio257296.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * The static getters read the copy kept in preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * <p>An instance of the loader if one is being used. Note that a volatile
	 * field is required for thread communication.</p>
	 * <p>This is used during loading and saving, and can be cancelled from
	 * onStartCommand and onDestroy.</p>
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * <p>An instance of the expander if one is being used.</p>
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * <p>Set to true when a cancel request has been received.</p>
	 */
	private volatile boolean cancelled;
	
	public Radio257296_PlaylistManager(){
		super("Radio257296_PlaylistManager");
	}
				
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue is
	 * empty.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
		
	/**
	 * <p>Creates an ACTION_LOAD intent.</p>
	 * @param filename The name of the file to load the playlist from.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent result = new Intent(ACTION_LOAD, null, context, Radio257296_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, so this intent accepts a saved playlist of
        // any age. An intent without this extra gets one day in handleLoad.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * <p>Loads the playlist from persistent storage.</p>
	 * @return The playlist, or null if the playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		// Kept in a field so onStartCommand and onDestroy can cancel the load from the main
		// thread.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (playlistLoader != null){
			try{
				// Taken before loading so time spent reading the file does not count toward the
				// playlist age.
				long loadDateTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()){
					//check age
					long playlistAge = loadDateTime - playlistLoader.timestamp;
					// Stale when an age limit is set and the save time lies in the future or
					// beyond the limit. With maxAgeMillis 86400000 (one day) and a file saved
					// 90000000 ms ago, the playlist is rejected. With maxAgeMillis 0 the check is
					// skipped.
					if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)){
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				else if (playlistLoader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before its superclass IOException, so a
				// missing file reports NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	
	/**
	 * <p>Returns the persisted status of the playlist manager.</p>
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (prefs != null){
			// An absent key, as before any request has run, gives UNKNOWN.
			if (prefs.contains(PREF_STATUS)){
				String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// A stored name matching no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper){
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/** For sending local broadcasts. */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * <p>Saves the playlist to the given file and broadcasts the result.</p>
	 * @param playlist
	 */
	private void savePlaylist(Playlist playlist, String filename){
		// Starts true so every early exit ends as ERROR_SAVING with an error broadcast. That
		// covers a null playlist, a null or empty filename, and an IOException.
		boolean error = true;
		if (playlist != null){
			if (filename != null && !"".equals(filename)){
				setStatus(PlaylistStatus.SAVING);
				// Replaces the field with a saving loader, which onDestroy leaves alone while
				// status is SAVING.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null){
					try{
						playlistLoader.save(this, filename);
						error = false;

						//broadcast "playlist saved" locally
						setStatus(PlaylistStatus.SAVED);
						
						Intent intent = new Intent();
						intent.setAction(ACTION_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (error){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status){
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID){
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus first for the right status to be
		// sent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	@Override
	public void onDestroy() {
		// Only the loader is spared during a save. The expander is still cancelled.
		if (status==PlaylistStatus.SAVING){
			//a save in progress is not cancelled
		}
		else
		if (playlistLoader != null){
			if (playlistLoader.isPending() || playlistLoader.isRunning()){
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null){
			if (playlistExpander.isPending() || playlistExpander.isRunning()){
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null){
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){
				handleLoad(intent);
			}
			else			
			if (ACTION_EXPAND.equals(action)){
				handleExpand(intent);
			}
			else
			if (ACTION_SAVE.equals(action)){
				handleSave(intent);
			} 
			else
			if (ACTION_CANCEL.equals(action)){
				handleCancel(intent);
			}
		}
	}
	
	/**
	 * Left empty because onHandleIntent runs requests one at a time on a worker thread. A cancel
	 * handled here would only run after the load or expansion it targets had finished.
	 */
	private void handleCancel(Intent intent){
		//cancelling is handled in onStartCommand
	}

	private void handleLoad(Intent intent){
		//set flag
		setStatus(PlaylistStatus.LOADING);

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The one-day default applies only when the extra is absent. createLoadIntent always sets
		// it to 0.
		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		if (filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		//try to load a saved playlist
		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		
		// Cancellation wins over a result: even a loaded playlist is discarded and
		// CANCELLED_LOADING is reported. loadPlaylist has already passed it to AudioService.
		if (cancelled
				|| (playlistLoader != null && playlistLoader.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled())){
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
		else
		if (playlist != null){
			//broadcast to activities/dialogs that we have the playlist
			if (playlist != null){
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so receivers calling getCurrentPlaylist get this
				// playlist.
				setCurrentPlaylist(playlist);
				//add the playlist ID as an extra
				broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else{
			// Reached for a stale, missing or unreadable file, or a cancelled or failed loader
			// that threw nothing. EXTRA_STATUS tells receivers which case it was.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * <p>Handles the expanding of a playlist.</p>
	 * @param intent
	 */
	private void handleExpand(Intent intent){
		//set flag
		setStatus(PlaylistStatus.EXPANDING);

		final Playlist curPlaylist = getCurrentPlaylist();
		Playlist expandedPlaylist = null;
		
		if (curPlaylist !=null ){
			String playlistId = curPlaylist.id;

			// A missing extra gives 0, which is not a valid resource ID, so all four IDs must be
			// supplied.
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			//filename can be null
			boolean saveAfterExpand = false;
			// A null filename passes this check; only an empty one turns saving off. savePlaylist
			// then rejects a null filename with ERROR_SAVING.
			if (!"".equals(filename)){
				saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			final Resources resources;
			if (cancelled){
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, curPlaylist.id);
				return;
			}
			else
			if (curPlaylist == null || (resources = getResources()) == null){
				expandedPlaylist = null;
			}
			else{
				//get a playlist handler
				playlistExpander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.folder);
				//expand the playlist from the track list resources
				if (playlistExpander != null){
					
					final String[] files = resources.getStringArray(filesResID);
					final String[] titles = resources.getStringArray(titlesResID);
					final String[] descriptions = resources.getStringArray(descriptionsResID);
					final String[] trackTypes = resources.getStringArray(trackTypesResID);
					
					//copy details from the loaded/existing playlist
					playlistExpander.publishedDate = curPlaylist.publishedDate;
					playlistExpander.fileName = curPlaylist.fileName;
					playlistExpander.link = curPlaylist.link;
					playlistExpander.title = curPlaylist.title;
					//actually expand the playlist
					expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				}
					
			}
			
			if (playlistExpander != null && playlistExpander.isCancelled()){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else{
				//if success, broadcast expanded playlist
				//else broadcast error
				if (expandedPlaylist!=null){
					
					//update preferences
					setStatus(PlaylistStatus.EXPANDED);
					//update audio service
					AudioService.onPlaylistExpanded(expandedPlaylist);

					//broadcast playlist if we have one
					if (expandedPlaylist != null){
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist get the
						// expanded playlist.
						setCurrentPlaylist(expandedPlaylist);
						//add the playlist ID as an extra
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving runs after the EXPANDED broadcast, so the final status is SAVED or
					// ERROR_SAVING.
					if (saveAfterExpand){
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		else{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

	/**
	 * <p>Saves the current playlist to a file.</p>
	 * @param intent
	 */
	private void handleSave(Intent intent){
		// savePlaylist sets SAVING again, but only once the playlist and filename pass its checks.
		setStatus(PlaylistStatus.SAVING);
		Playlist playlist = getCurrentPlaylist();
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(playlist, filename);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				// onStartCommand runs on the main thread, so it can flag a running request at
				// once. The flag is never cleared, so later requests on this instance also end as
				// cancelled.
				cancelled = true;
				if (playlistLoader != null){
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null){
					playlistExpander.cancel();
				}
				//stop the service after the action has finished
				stopSelf();
			}
		}
		// The super call still queues the intent, so a cancel also reaches onHandleIntent, where
		// handleCancel does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
