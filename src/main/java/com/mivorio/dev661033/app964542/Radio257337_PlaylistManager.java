/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. LOAD reads a stored
 * playlist, checks its age and makes it the static current playlist. EXPAND builds a fuller
 * playlist from that current one plus four string-array resources, and can save it straight after.
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in SharedPreferences, so the static readStatus, isLoading, isSaving and isExpanding helpers
 * can query progress without the service instance. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander.
 */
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

public class Radio257337_PlaylistManager extends IntentService {
	public static String getActionPrefix() { return "com.mivorio.dev661033.app964542.Radio257337.PlaylistManager."; }
		
	/**
	 * Built from getActionPrefix during class initialisation, so every action and broadcast name
	 * below shares that prefix.
	 */
	public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives a single service instance: a successful LOAD or EXPAND replaces it,
	 * and EXPAND and SAVE read it.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * The last value given to setStatus; broadcastError and the not-loaded broadcast send its name
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PREF_STATUS = "STATUS";
	/**
	 * Volatile so onStartCommand and onDestroy, on the main thread, can flag whichever loader or
	 * expander the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	static Intent createLoadIntent(Context context, String filename)	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio257337_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// This evaluates to 0, and loadPlaylist treats any max age of 0 or less as no limit, so a
		// stored copy of any age is accepted. This differs from onHandleIntent's one-day default,
		// which applies only when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 * 0L);
		return intent;
	}
		
	/**
	 * Returns null when the file is missing, unreadable or too old, and records NOT_FOUND,
	 * ERROR_LOADING or STALE. A failed loader also records ERROR_LOADING. If the loader was
	 * cancelled, the status is left as it was.
	 */
	private Playlist loadPlaylist(final String inFilename, long inMaxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		// TODO: Does wrapping the loader object in a if (loader != null) test make sense
		if (null == loader) {
			playlist = null;
		} else {
			try {
			// Taken before the load starts, so the age is measured from the moment loading began.
			long time = System.currentTimeMillis();
            loader.load(this, inFilename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: with a one-day limit of 86,400,000 ms, a copy stamped 90,000,000 ms
				// earlier is STALE. A timestamp later than the current time gives a negative
				// difference and is STALE too.
				if ((inMaxAgeMillisecs <= 0) ||
                     (((time - loader.timestamp) <= inMaxAgeMillisecs) &&
			             ((time - loader.timestamp) >= 0))) {
				    // Create the current loaded/saved Playlist object.
				playlist = loader.getPlaylist(this);
				// Update status.
				setStatus(PlaylistStatus.FRESH);
			    // AudioService hears about the new playlist before onHandleIntent sends
			    // BROADCAST_PLAYLIST_LOADED.
			    AudioService.onPlaylistLoaded(playlist);
				} else {
				// Stored copy is too old
					playlist = null;
				    setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}
			} catch (FileNotFoundException e) {
				playlist = null;
			    setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the same preferences file that setStatus writes. A missing key gives UNKNOWN, and a
	 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences preferences;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		preferences = context.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257337.PlaylistManager", Context.MODE_PRIVATE);
    		if ((null != preferences) && (preferences.contains(PREF_STATUS))) {
	    		status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	return status;
	}
	
	/**
	 * Replaces the playlist that the next EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING. On success it broadcasts SAVED with the filename and returns early, so the
	 * code after the block runs only for bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// TODO: Let the caller's event handler get notified of the result
		if (null != playlist && null != filename && !"".equals(filename) ) {
	    setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field so a CANCEL can reach it, although onDestroy leaves it
		// alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		// TODO: Does it make sense to test whether loader is not null?
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent successIntent = new Intent();
			successIntent.setAction(Radio257337_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			successIntent.addCategory(Intent.CATEGORY_DEFAULT);
			successIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(successIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
		// Update status.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Runs after the status is set, so the broadcast carries ERROR_SAVING.
		broadcastError(filename, null);
	}

	/**
	 * Sets the in-memory field first and then persists the name. commit writes synchronously, so
	 * once this returns readStatus on any thread sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences;
		// TODO: Don't ignore the result code here
		preferences = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257337.PlaylistManager", Context.MODE_PRIVATE);
    		if (null != preferences) {
	    		SharedPreferences.Editor editor = preferences.edit();
    			if (null != editor) {
    				// TODO We should check return values for all these calls
	    			editor.putString(PREF_STATUS, newStatus.name());
	    			editor.commit();
	    		}
		}
	}

	/**
	 * The status name is read from the field, so each caller sets the status before calling this.
	 * The filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Radio257337_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
		errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != id) {
		errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(errorIntent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Compares only against the persisted status, not the live field, so it also works from code
	 * that has no service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}	
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);		
		// EXPANDING counts as loading here and as saving in isSaving, so during an expansion
		// isLoading and isSaving both return true.
		if (status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Each intent branch broadcasts through this, and onCreate runs before any intent reaches
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not flagged, so a write in progress is not marked cancelled;
		// the expander is flagged whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
		    expander.cancel();
		}
		super.onDestroy();
	}

	public Radio257337_PlaylistManager() {
		super("Radio257337_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is missing; intents from createLoadIntent
			// always carry 0, which switches the age check off.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS*1L);
			Playlist playlist = null;
			// A null or empty filename is rejected before any file access, with ERROR_LOADING sent
			// in the error broadcast.
			if (filename == null || "".equals(filename)) {
			    setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
				broadcastError(filename, null);
				return;
			} else {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			}
			// Checked after the load returns, so a CANCEL that arrives mid-load discards even a
			// playlist that did load.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent dataIntent = new Intent();
					dataIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast goes out, so a receiver that calls
					// getCurrentPlaylist gets the new playlist.
					currentPlaylist = playlist;
					dataIntent.putExtra(EXTRA_FILENAME, filename);
					dataIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(dataIntent);
				}
			} else {
				// The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE or
				// ERROR_LOADING.
				Intent errorIntent = new Intent();
				errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				errorIntent.putExtra(EXTRA_STATUS, status.name());
				errorIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(errorIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once, so the expansion uses the playlist that was current when this intent
			// started.
			final Playlist playlist = currentPlaylist;
			String id = null;
			Playlist expandedPlaylist = null;
			if (null != playlist) {
				id = playlist.id;
				// Each resource-id extra defaults to 0 when absent; these ids go straight to
				// getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this empty-string test, and savePlaylist then rejects it
				// and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				String[] tracks;
				String[] titles;
				String[] descriptions;
				String[] types;
				// Checked before any resources are read, so a CANCEL sent ahead of this intent
				// stops it early.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (playlist != null) {
			    Resources myResources = getResources();
				if (null != myResources) {
			    // TODO: Replace RadioPlaylistLoader with a Loader
					expander = new Playlist.PlaylistExpander(playlist.id,
							playlist.folder);
				if (null != expander) {
				tracks = myResources.getStringArray(filesResId);
				titles = myResources.getStringArray(titlesResId);
				descriptions = myResources.getStringArray(descriptionsResId);
				types = myResources.getStringArray(trackTypesResId);
				// The expander is built from only the id and the folder, so the remaining metadata
				// is copied over by hand.
				expander.author = playlist.author;
			    expander.imageUrl = playlist.imageUrl;
				expander.description = playlist.description;
				expander.link = playlist.link;
				expandedPlaylist = expander.expand(tracks, titles, descriptions, types).build();
				}
				}
				} 
				// A cancel during expand discards the result, even if build produced a playlist.
				if (expander != null && expander.isCancelled()) {
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (expandedPlaylist != null) {
					// Update status.
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent dataIntent = new Intent();
						dataIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						dataIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(dataIntent);
					}
					// Saves on this same worker thread right after the expanded broadcast, so the
					// status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
						return;
					}
				} else {
					// Update status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				// Update status.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// With no current playlist there is neither an id nor a filename to report.
				broadcastError(null ,null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again for valid input; for invalid input it replaces this
			// status with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
    		final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                // The loader is flagged by setting its state field directly; the expander is
                // flagged through cancel.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy.
            stopSelf();
        	}
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
