/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. The playlist from the last successful
 * load or expansion sits in a static field that survives between service instances; EXPAND and
 * SAVE both work on that field, so a LOAD or setCurrentPlaylist call must come first. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can report progress without a service instance. A CANCEL intent is handled in
 * onStartCommand, outside the worker queue, and marks a running loader or expander as cancelled.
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

public class Radio257234_PlaylistManager extends IntentService {
	
	/**
	 * Static so the playlist outlives the service, which stops itself once its queue is empty;
	 * getCurrentPlaylist, EXPAND and SAVE all read this field.
	 */
	private static Playlist sharedPlaylist = null;
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;	
	/**
	 * Set only by a CANCEL intent and not cleared afterwards; LOAD checks it after loading and
	 * EXPAND checks it before reading resources.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio257234_PlaylistManager() {
		super("Radio257234_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age loads;
	 * without this extra, onHandleIntent falls back to the one-day default.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Radio257234_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns the playlist, or null when the loader is cancelled or fails, the file is missing or
	 * stale, or I/O fails. Each null case sets a status except cancellation, which onHandleIntent
	 * records as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Check age of file against maxAge, skip if too old
				long currentTime = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if(!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long age = currentTime - playlistLoader.timestamp;
				
				// Example: with max age 86400000 and a timestamp 90000000 ms old, age exceeds the
				// limit, so status becomes STALE and null is returned. A negative age (timestamp
				// in the future) is also stale, and a max age of 0 skips both tests.
				if((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before onHandleIntent stores the playlist in
					// sharedPlaylist and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}					
				
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted, so any context can query it while the service is
	 * not running; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREFS_STATUS)) {
				String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				// The stored string is always written from status.name() in setStatus, so valueOf
				// maps it back to the same constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.";
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE operate on without a LOAD intent.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				// Leaving here keeps the success path from reaching the error status below.
				return;
			}	
			catch (IOException ex) {
				ex.printStackTrace();
			}	
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a static getStatus call made right after this returns the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString(PREFS_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Carries the current status, so callers set the specific error status first; filename and
	 * playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the latest setStatus call from any
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must exist before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}		

	@Override
	public void onDestroy() {
		// Cancel unfinished loading (unless a save is in progress) and expansion
		if(status != PlaylistStatus.SAVING && playlistLoader != null) {
			if(playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The preferences file shared by setStatus and the static getStatus.
	 */
	public static final String PREFS_ID = "com.mivorio.dev661033.app964542.Radio257234.PlaylistManager";	
	public static final String PREFS_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = "com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.ERROR";
	
	/**
	 * This runs on the main thread while onHandleIntent works through one intent at a time on the
	 * worker thread, so a CANCEL handled here reaches a loader or expander that is still running
	 * instead of waiting behind it in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// Cancel loading/expanding and stop the service
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, but onHandleIntent has no ACTION_CANCEL
		// branch, so nothing more happens to it there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before the filename check, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(!(filename == null || "".equals(filename))) {			
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of three signals counts as cancelled: the flag set by CANCEL, the loader
					// from loadPlaylist marked cancelled, or an expander marked cancelled.
					if(!cancelled 
							&& (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())
					) {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending; the broadcast carries only the filename
								// and id, so receivers fetch the playlist itself through
								// getCurrentPlaylist.
								sharedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}	
						} else {					
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whichever status loadPlaylist set, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Replaces LOADING here because loadPlaylist sets no status when the
						// loader is cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}	
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from the playlist already held; with none, the outer else
				// reports ERROR_EXPANDING with no filename or id.
				Playlist expandingPlaylist = sharedPlaylist;
				if(expandingPlaylist != null) {
					String playlistId = expandingPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: filename "" gives false whatever the extra says, while a null
					// filename with the extra true gives true, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL received before this point ends the expansion before any resource
					// arrays are read.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					} else if(expandingPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							playlistExpander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.folder);
							if(playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The four review-interval settings are copied from the current
								// playlist onto the expander before expand runs.
								playlistExpander.audioBackIntervalsBeforeShowingReview = expandingPlaylist.audioBackIntervalsBeforeShowingReview;
								playlistExpander.audioBackIntervalsIfReviewed = expandingPlaylist.audioBackIntervalsIfReviewed;
								playlistExpander.audioTickerIntervalSecsBeforeShowingReview = expandingPlaylist.audioTickerIntervalSecsBeforeShowingReview;
								playlistExpander.audioTickerIntervalSecsIfReviewed = expandingPlaylist.audioTickerIntervalSecsIfReviewed;
								
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation takes priority even when build returned a playlist, so a
					// cancelled expansion never replaces sharedPlaylist.
					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist, which replaces sharedPlaylist below.
						AudioService.onPlaylistExpanded(playlist);
						
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist =  playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after sharedPlaylist is replaced and the broadcast is sent, so the
						// expanded playlist is what gets written.
						if(saveAfterExpanding) {
							// Save the expanded playlist to local storage
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}	
			else if(ACTION_SAVE.equals(action)) {
				// Saves whatever sharedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
}
