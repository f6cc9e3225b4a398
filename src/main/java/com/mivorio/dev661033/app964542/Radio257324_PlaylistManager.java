/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it, handling one intent at a time on the service's worker
 * thread. Results go out as local broadcasts that carry the file name, the playlist id or the
 * status name. Each status change is also written to shared preferences, so the static isLoading,
 * isSaving and isExpanding queries can read it from other components. A loaded or expanded
 * playlist is kept in a static field that callers read through getCurrentPlaylist. A cancel intent
 * is caught in onStartCommand, which flags the running loader and expander.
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

public class Radio257324_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the action and broadcast names, so they do not start
	 * with getActionPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference file and key for the last status name; readStatus parses it back with valueOf, so
	 * the stored value must be an enum constant name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257324.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared by every instance and by static callers. It is replaced after a successful load or
	 * expand, or directly through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this class.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the value last written by setStatus; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio257324_PlaylistManager() {
		super("Radio257324_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the playlist from the specified file.
	 * @param context
	 * @param fileName
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra falls back to one day in onHandleIntent.
		Intent i = new Intent(ACTION_LOAD, null, context, Radio257324_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Loads the playlist from the file with the specified name.
	 * @param fileName the playlist file
	 * @return the Playlist object if the method was able to load it, <code>null</code> if not
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		// Kept in the field so that a cancel arriving on the main thread can mark it cancelled
		// while load runs.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		// Open the playlist file
		if (null != loader) {
			try {
				// Taken before load, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load returns null and leaves the status unchanged; onHandleIntent
				// then sees the cancelled loader and sets CANCELLED_LOADING.
				if (loader.isCancelled()) {
					// Canceled
					return null; // The status is left unchanged
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: with maxAgeMillisecs 86,400,000 (one day) and a timestamp 25 hours old,
				// age is 90,000,000 and the result is STALE. A timestamp later than now gives a
				// negative age, which is also treated as stale.
				final long age = now - loader.timestamp;
				
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null; // Stale data
				}
				// Parse the playlist file and load the playlist object
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before the caller broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the value that setStatus persists; with nothing stored, the result is UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS)) {
			final String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}

		return result;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app964542.Radio257324.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Radio257324_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves the provided playlist to the specified filename
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist, or a null or empty name, fails without touching any file;
		// broadcastError carries whatever name was given.
		if (null == playlist || null == fileName || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// Update the status
		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader used for loading; onDestroy does not cancel it while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (null != loader) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				// Create the Intent
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT); 
				intent.putExtra(EXTRA_FILENAME, fileName);
				
				broadcastManager.sendBroadcast(intent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus sees the new status as soon as this
		// returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (null != prefs) {
			editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}	
	}

	/**
	 * Sends the current status name, so setStatus must be called first; a null file name or id is
	 * left out of the extras.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		// Create the Intent
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);

	}
	
	static Playlist getCurrentPlaylist() {
		return Radio257324_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving; an expand may be followed
	 * by a save when EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed; a pending or running
		// load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// The status becomes LOADING before the name is checked, so isLoading is true for
				// the whole attempt.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms (one day) applies only when the extra is missing;
				// createLoadIntent always puts 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

				if (null == fileName || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				final Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
				// Cancellation is checked after loading returns, and it wins over both the loaded
				// and not-loaded results.
				if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers
				// can tell why nothing loaded.
				if (p == null) {
					// Create the Intent
					final Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT); 
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, fileName);
					
					broadcastManager.sendBroadcast(intent2);

					return;
				}

				if (p != null) {
					// Create the Intent
					final Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT); 
					// The static playlist is replaced only on success, so a failed load keeps the
					// previous one.
					currentPlaylist = p;
					intent2.putExtra(EXTRA_FILENAME, fileName);
					intent2.putExtra(EXTRA_PLAYLIST_ID, p.id);
					
					broadcastManager.sendBroadcast(intent2);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works from the playlist kept by an earlier load or by
				// setCurrentPlaylist; with none, it fails at once.
				final Playlist initialPlaylist = currentPlaylist;
				if (null == initialPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = initialPlaylist.id;
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns off saving; savePlaylist also rejects a null or empty name
				// with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
					return;
				} else if (null != initialPlaylist) {
					final Resources resources = getResources();
					if (null != resources) {
						
						// Create the playlist expander
						expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.folder);

						if (null != expander) {
							// Each array is read from the resource id passed in its matching
							// extra, which defaults to 0.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.author = initialPlaylist.author;
							expander.link = initialPlaylist.link;
							expander.description = initialPlaylist.description;
							expander.imageUrl = initialPlaylist.imageUrl;
							
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expand discards any result and reports CANCELLED_EXPANDING with
				// the original playlist id.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (null != newPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the static playlist is replaced and EXPANDED
					// is broadcast.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (null != newPlaylist) {
						// Create the Intent
						final Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT); 
						currentPlaylist = newPlaylist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id); 
						broadcastManager.sendBroadcast(intent2);
					}

					// The save runs after the EXPANDED broadcast and moves the status to SAVING,
					// then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		if (null != intent) {
			final String action = intent.getAction();
			// IntentService queues intents for one worker thread, so a cancel handled there would
			// wait behind the running job. Handling it here on the main thread flags the current
			// loader and expander at once. The intent is still passed to super, so it later
			// reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
