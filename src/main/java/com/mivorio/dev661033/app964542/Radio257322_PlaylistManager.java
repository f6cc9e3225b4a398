/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * tracks progress as a status written to shared preferences, so other components can poll it
 * through the static helpers without a service instance. A load reads a playlist file, rejects it
 * as stale when it is older than the requested maximum age, and publishes it as the static current
 * playlist. An expand builds a new playlist from the current one plus string-array resources and
 * replaces the current playlist on success. A save writes the current playlist to a file. Each
 * outcome is reported through local broadcasts carrying the filename, the playlist id or the
 * status name, and a cancel request is caught on the main thread before it is queued.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app964542.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app964542.Playlist.PlaylistLoader;
import com.mivorio.dev661033.app964542.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257322_PlaylistManager extends IntentService {
	/**
	 * Every request and broadcast action below is built from this prefix, which getActionPrefix
	 * exposes to receivers; extras use the separate EXTRA_PREFIX.
	 */
	private static final String				ACTION_PREFIX					= "com.mivorio.dev661033.app964542.Radio257322.PlaylistManager.";
	private static final String				EXTRA_PREFIX					= "com.mivorio.dev661033.app964542.PlaylistManager.";
	private static final String 			PREFS_STORE_NAME				= "com.mivorio.dev661033.app964542.Radio257322.PlaylistManager";

	private static final String				ACTION_LOAD						= ACTION_PREFIX + "action.LOAD";
	private static final String				ACTION_EXPAND					= ACTION_PREFIX + "action.EXPAND";
	private static final String				ACTION_SAVE						= ACTION_PREFIX + "action.SAVE";
	private static final String				ACTION_CANCEL					= ACTION_PREFIX + "action.CANCEL";

	private static final String				ACTION_BROADCAST_PREFIX			= ACTION_PREFIX + "broadcast.";
	private static final String				BROADCAST_PLAYLIST_LOADED		= ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String				BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String				BROADCAST_PLAYLIST_EXPANDED		= ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String				BROADCAST_PLAYLIST_SAVED		= ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String				BROADCAST_ERROR					= ACTION_BROADCAST_PREFIX + "ERROR";

	private static final String				EXTRA_FILENAME					= EXTRA_PREFIX + "extra.FILENAME";
	private static final String				EXTRA_MAX_AGE_MILLISECS			= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String				EXTRA_FILES_RES_ID				= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String				EXTRA_TITLES_RES_ID				= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String				EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String				EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String				EXTRA_PLAYLIST_ID				= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String				EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String				EXTRA_STATUS					= EXTRA_PREFIX + "extra.STATUS";

	private static final String 			KEY_STATUS						= "STATUS";
	/**
	 * Evaluated in int arithmetic as 86,400,000, well below the int limit, then widened; it is the
	 * maximum age used when a load intent carries no age extra.
	 */
	private static final long				ONE_DAY_IN_MILLISECS			= 1000 * 60 * 60 * 24;

	/**
	 * In-memory copy of the last status; setStatus also persists it, and the static helpers read
	 * only the persisted copy.
	 */
	private volatile PlaylistStatus 		status							= PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; expand and save act on whatever is stored here, and both report an error
	 * while it is null.
	 */
	private static Playlist					currentPlaylist					= null;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean	 			cancelled						= false;

	/**
	 * Replaced by each load or save, as the expander is by each expand, so a cancel reaches only
	 * the most recently created one.
	 */
	private volatile PlaylistLoader			loader							= null;
	private volatile PlaylistExpander		expander						= null;
	private LocalBroadcastManager			broadcastManager				= null;

	// wrapper methods for starting the service
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio257322_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// utility methods

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long nowMillisecs = System.currentTimeMillis();
				loader.load(Radio257322_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillisecs = nowMillisecs - loader.timestamp;
					// Stale when a positive limit is set and the saved timestamp is in the future
					// or older than the limit; with a limit of 86,400,000 ms and a timestamp
					// 90,000,000 ms before now, the status becomes STALE and null is returned.
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// A cancelled load sets no status here, a failed one sets ERROR_LOADING; both return null.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is kept apart from other read errors; the caller then sends
				// PLAYLIST_NOT_LOADED with NOT_FOUND as its status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// With no stored key the result stays UNKNOWN; a stored value must be an enum constant
		// name, as setStatus writes it, or valueOf throws IllegalArgumentException.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_STORE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			final String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	public Radio257322_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Radio257322_PlaylistManager");
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean result = false;
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					result = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (result) {
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_STORE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(KEY_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows and before readStatus is next polled.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status is current, so callers set the failure status before calling
		// this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	// "getter" accessors

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	// Service lifecycle methods

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result path sends through this manager, and onHandleIntent runs only after
		// onCreate, so it is set before first use.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while a save is running, so destroying the service
		// leaves an ongoing save alone; a pending or running expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the single worker thread; queued intents are handled one at a time in arrival
		// order.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				Playlist playlist = null;
				// An empty or missing filename ends the load with ERROR_LOADING and an error
				// broadcast, not PLAYLIST_NOT_LOADED.
				if(filename == null || "".equals(filename)) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// if playlist is not null we will broadcast it below
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				if (playlist != null) {
					// Stored before the broadcast, so receivers calling getCurrentPlaylist get
					// this playlist.
					Radio257322_PlaylistManager.currentPlaylist = playlist;
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist the last load, expand or
				// setCurrentPlaylist left here.
				final Playlist shortPlaylist = Radio257322_PlaylistManager.currentPlaylist;
				String shortPlaylistId = null;
				Playlist expandedPlaylist = null;
				if (shortPlaylist != null) {
					shortPlaylistId = shortPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // required: cannot find tracks otherwise
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check here; savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before expansion begins ends the request with
					// CANCELLED_EXPANDING without building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shortPlaylist.id);
						return;
					} else {
						if (shortPlaylist != null) {
							final Resources res = this.getResources();
							if (res != null) {
								// The expander takes the short playlist's id and folder, is given
								// its creation time, source, description and category, and gets
								// its tracks from the four resource arrays.
								expander = new PlaylistExpander(shortPlaylist.id, shortPlaylist.folder);
								if (expander != null) {
									String[] fileUrls = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
										expander.creationTime = shortPlaylist.creationTime;
										expander.source = shortPlaylist.source;
										expander.description = shortPlaylist.description;
										expander.category = shortPlaylist.category;
										expandedPlaylist = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
								} else {
									expandedPlaylist = null;
								}
							}
						}
					}
					// Cancellation during expansion overrides a built playlist, which is
					// discarded.
					if (expander != null && expander.isCancelled()) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shortPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, shortPlaylistId);
					}
					// Only a successful, uncancelled expansion replaces the current playlist and
					// is broadcast, and the save runs after that broadcast, so PLAYLIST_EXPANDED
					// comes before PLAYLIST_SAVED or the save error.
					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Radio257322_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, shortPlaylistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio257322_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so a cancel
		// reaches a load or expand already running on the worker thread instead of waiting behind
		// it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED; // cancels the running load
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels a pending or running expander.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
