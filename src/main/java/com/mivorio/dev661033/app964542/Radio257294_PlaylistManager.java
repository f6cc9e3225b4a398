/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records its progress in the status field and in
 * SharedPreferences through setStatus, so the static getStatus and is* helpers can read it from
 * any context. Results go out as local broadcasts. A loaded or expanded playlist replaces the
 * static currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist call must
 * come first. A CANCEL intent is handled in onStartCommand on the main thread, which marks the
 * loader and expander cancelled while a request is still running.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257294_PlaylistManager extends IntentService {
	/**
	 * The loader and expander are replaced for each request and are read on the main thread by
	 * onStartCommand and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; LOAD handling checks it after loading and EXPAND handling checks it
	 * before expanding.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Builds a LOAD intent with a max age of 0, so loadPlaylist skips the staleness check, which
	 * only applies when maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio257294_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancellation or an error. On cancellation the status is left as the caller set it; an error
	 * sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		// Taken before loading, so the age compares the file's timestamp with the moment this
		// request began.
		long startTime = System.currentTimeMillis();
		
		Playlist result = null;
		try {
			loader.load(this, filename);
			// Cancellation returns null and leaves the status unchanged; onHandleIntent then
			// reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			// Age in ms. For example, a timestamp 25 hours before startTime gives 90,000,000,
			// which is above a one-day maxAge of 86,400,000, so the result is STALE; a negative
			// age, where the timestamp is after startTime, also counts as stale.
			long ellapsedTime = startTime - loader.timestamp;
			if (maxAge > 0 && (ellapsedTime < 0 || ellapsedTime > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sets currentPlaylist and sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(result);
			
		} catch(FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	/**
	 * Reads the persisted status, so callers outside the service see the last setStatus call; it
	 * is UNKNOWN when nothing was stored, and valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	private static Playlist currentPlaylist;
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Saves only with a non-null playlist and a non-empty filename. On success it sets SAVED,
	 * sends PLAYLIST_SAVED with the filename and returns; bad arguments or an IOException fall
	 * through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Send a broadcast message to let listeners know that a playlist has been saved
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
				
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra names the phase that failed, such as ERROR_EXPANDING; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send a broadcast message with the details about what was being processed when the error happened.
		Intent message = new Intent();
		message.setAction(ERROR_BROADCAST);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			message.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(message);
	}
	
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
	
	
	public Radio257294_PlaylistManager() {
		super("Radio257294_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcast manager used to send the status broadcasts
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// Stop the loader unless a playlist is being saved
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This literal equals ACTION_CANCEL. It is handled here because onHandleIntent would
			// only reach it after the running request ends; the intent is still passed to super,
			// which queues it, and its branch in onHandleIntent does nothing.
			if ("com.mivorio.dev661033.app964542.Radio257294.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service also runs the cancellation checks in onDestroy.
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without a MAX_AGE extra the default is one day (86,400,000 ms); createLoadIntent
				// passes 0 to turn the check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, INITIAL_MAX_AGE);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load the playlist
				Playlist result = loadPlaylist(filename, maxAge);
				// Cancellation is tested before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (result == null) {
					// Send a broadcast message when the load did not complete with a new playlist.
					Intent message = new Intent();
					message.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point status holds what loadPlaylist set, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					message.putExtra(EXTRA_STATUS, status.name());
					message.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(message);
					
				} else {
					if (result != null) {
						// Send a broadcast message when a new playlist has been loaded.
						Intent message = new Intent();
						message.setAction(PLAYLIST_LOADED_BROADCAST);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load, and EXPAND and
						// SAVE then work on it.
						currentPlaylist = result;
						message.putExtra(EXTRA_FILENAME, filename);
						message.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(message);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// EXPAND works on the static currentPlaylist; when none is set it fails at once
				// with ERROR_EXPANDING and sends neither a filename nor an id.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
					
				// Each id names a string array resource, and a missing extra defaults to 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// With no filename extra, saveFilename is null and this test still passes when
				// SAVE_AFTER_EXPANDING is true; savePlaylist then rejects the null name with
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(saveFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = this.getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the source playlist's author, image URL,
							// album and category, and takes its id and folder through the
							// constructor.
							this.expander.author = playlist.author;
							this.expander.imageUrl = playlist.imageUrl;
							this.expander.album = playlist.album;
							this.expander.category = playlist.category;
							result = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expansion takes priority over a null result, giving
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (result == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {

					// Status, AudioService, currentPlaylist and the broadcast are all updated
					// before any save, so a failed save leaves the expanded playlist current.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(result);
					if (result != null) {
						// Send a broadcast message when a playlist has been expanded.
						Intent message = new Intent();
						message.setAction(PLAYLIST_EXPANDED_BROADCAST);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						message.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(message);
					}
					if (saveAfterExpanding) {
						savePlaylist(result, saveFilename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports its own errors, including the case
				// where no playlist is current.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * Prefix for every action and broadcast name; the extras and the prefs file use their own
	 * fixed strings.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257294.PlaylistManager.";
	
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public final static String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME"; 
	public final static String EXTRA_MAX_AGE = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	
	private final static String SHARED_PREFS = "com.mivorio.dev661033.app964542.Radio257294.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";
	
	public final static String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in int arithmetic before it is widened to
	 * long.
	 */
	private final static long INITIAL_MAX_AGE = 24 * 60 * 60 * 1000; // 1 day
}
