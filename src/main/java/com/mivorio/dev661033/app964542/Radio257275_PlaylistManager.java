/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a LocalBroadcastManager broadcast. Progress is kept as a
 * PlaylistStatus, both in the volatile status field and under the "STATUS" key in private
 * SharedPreferences, so the static helpers can query it from any ContextWrapper. A successful load
 * or expand stores its result in the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE
 * then read, so expanding or saving needs an earlier load or a setCurrentPlaylist call.
 * ACTION_CANCEL is handled in onStartCommand before queuing, so it can flag and cancel work that
 * is already running.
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

public class Radio257275_PlaylistManager extends IntentService
{
	//-----------------------------------------------------------------------------------------------------------------
	// CONSTANTS
	//-----------------------------------------------------------------------------------------------------------------
	
	private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257275.PlaylistManager";
	
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app964542.Radio257275.PlaylistManager.";
	}
	
	/**
	 * Every action and broadcast string is built from getActionPrefix during static
	 * initialization, so changing that prefix changes the strings that senders and receivers must
	 * match.
	 */
	public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
	
	// Extras use a prefix without the "Radio257275." part
	public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
	
	/**
	 * 24*60*60*1000 = 86,400,000 ms; used only when a load intent has no max-age extra, and
	 * createLoadIntent always supplies one.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
	
	//-----------------------------------------------------------------------------------------------------------------
	// STATIC DATA
	//-----------------------------------------------------------------------------------------------------------------
	
	private static Playlist currentPlaylist = null;
	
	//-----------------------------------------------------------------------------------------------------------------
	// STATIC METHODS
	//-----------------------------------------------------------------------------------------------------------------
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper c) {
		// With no stored key the result is UNKNOWN; a stored name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			s = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		}
		return s; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus ps = readStatus(c);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus ps = readStatus(c);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Radio257275_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 takes the maxAgeMillis <= 0 branch in loadPlaylist, so a cached playlist
		// of any age is accepted.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// INSTANCE DATA
	//-----------------------------------------------------------------------------------------------------------------
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and checked between steps of the load and expand branches; once
	 * set it stays set for this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	//-----------------------------------------------------------------------------------------------------------------
	// INSTANCE METHODS
	//-----------------------------------------------------------------------------------------------------------------
	
	public Radio257275_PlaylistManager() {
		super("Radio257275_PlaylistManager");
	}
	
	/**
	 * commit() writes synchronously, so readStatus elsewhere sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra lets receivers tell apart error kinds such as ERROR_LOADING and
	 * CANCELLED_EXPANDING; null name or id extras are left out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
    {
		// A loader created for saving is left to finish while status is SAVING; only a loading
		// loader is marked cancelled, while a running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING ) { 
			if (loader != null && (loader.isRunning() || loader.isPending()) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// Age is measured from when the load started: with maxAgeMillis 86,400,000 and a
    			// timestamp 90,000,000 ms earlier, the age exceeds the limit, status becomes STALE
    			// and null is returned.
    			long startTime = System.currentTimeMillis();
    			loader.load(this, fileName);
	    		// A cancelled but not failed load leaves status as LOADING; onHandleIntent then
	    		// detects the cancel through loader.isCancelled.
	    		if (loader.isCancelled() || loader.hasFailed() ) {
	    			if (loader.hasFailed()) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
	    		} else {
		    		long actualAgeMillis = startTime - loader.timestamp;
		    		// A timestamp later than startTime gives a negative age, which counts as stale
		    		// unless maxAgeMillis <= 0.
		    		if (maxAgeMillis <= 0 || (actualAgeMillis >= 0 && actualAgeMillis <= maxAgeMillis)) {
		    			result = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
			    		
			    		//--
			    		// track in-memory version of playlist in AudioService also
			    		//--
			    		AudioService.onPlaylistLoaded(result);
		    		}
		    		else {
		    			setStatus(PlaylistStatus.STALE);
		    		}
	    		}
	    	} catch (FileNotFoundException e) {
	    		// FileNotFoundException is a subclass of IOException, so it must be caught first
	    		// to get its own NOT_FOUND status.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
		    }
    	}
    	return result;
    }

	private void savePlaylist(Playlist p, String fileName) {
		// A null playlist or a null or empty name skips saving and reports ERROR_SAVING with an
		// error broadcast.
		if (p != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the save loader in the field lets ACTION_CANCEL reach it; onDestroy skips it
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
		    		loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(i);
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(fileName, null);
		    	}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before super queues the intent, so a cancel
			// takes effect while onHandleIntent is still busy; the cancel intent is still queued
			// and later reaches the empty branch.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist p = null;
				if (fileName != null && !"".equals(fileName)) {
					p = loadPlaylist(fileName, maxAgeMillis);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Cancellation is checked before p, so a cancel that arrives after the load
				// already succeeded still reports CANCELLED_LOADING and leaves currentPlaylist
				// unchanged.
				if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (p != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast is sent, so receivers
					// calling getCurrentPlaylist see the new one.
					setCurrentPlaylist(p);
					i.putExtra(EXTRA_FILENAME, fileName);
					i.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(i);
				}
				else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING, as set in loadPlaylist.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				// Expanding builds on the playlist left by an earlier load or expand; without one
				// it fails at once.
				final Playlist base = getCurrentPlaylist();
				if (base == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = base.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off; otherwise the extra decides, and
				// savePlaylist reports ERROR_SAVING for a null name.
				final boolean saveAfterExpanding = "".equals(fileName) ? false 
											: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before any expanding work started returns without touching
				// resources.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
					return;
				}
				else if (base != null) {
					final Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(base.id, base.folder);
						if (expander != null &&
							base != null) {
							final String[] files_arr = r.getStringArray(filesResId);
							final String[] titles_arr = r.getStringArray(titlesResId);
							final String[] descriptions_arr = r.getStringArray(descriptionsResId);
							final String[] trackTypes_arr = r.getStringArray(trackTypesResId);
							
							// The expander starts from the base playlist's four arrays, and build
							// produces a new Playlist that replaces the current one only on
							// success.
							expander.files = base.files;
							expander.titles = base.titles;
							expander.descriptions = base.descriptions;
							expander.trackTypes = base.trackTypes;
							p = expander
								.expand(files_arr, titles_arr, descriptions_arr, trackTypes_arr)
								.build();
						}
					}
				}
				// A cancel during expand wins over a built playlist, so nothing is stored or sent
				// as expanded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Pass the expanded playlist to the audio service
					AudioService.onPlaylistExpanded(p);
					Intent i = new Intent();
					if (p != null) {
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting, as in the load branch.
						setCurrentPlaylist(p);
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(i);
					}
					// The save runs after the EXPANDED broadcast and sends its own SAVED or error
					// broadcast.
					if (saveAfterExpanding) {
						savePlaylist(p, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then writes the current playlist to the named
				// file.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing - handled in onStartCommand
			}
		}
	}

}
