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
 * A service that loads, expands and saves playlists in a background thread.
 * Loading and expanding take time and may make the UI unresponsive if run in the GUI thread.
 */
public class Radio257263_PlaylistManager extends IntentService {

	/**
	 * Actions, extras and broadcasts all share this prefix; the preferences file name at
	 * PREFERENCES_NAME is also derived from it.
	 */
	private static final String ACTION_PREFIX
			= "com.mivorio.dev661033.app964542.Radio257263.PlaylistManager.";
	/* Intents received in onHandleIntent() */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/* Parameters received on intents */
	private static final String EXTRA_PREFIX
			= "com.mivorio.dev661033.app964542.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/* Sent after loading, expanding and saving a playlist */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	// Current status; it is also kept in the preferences so that other components can read it.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Drops the trailing dot, so "...Radio257263.PlaylistManager." becomes the preferences file
	 * "...Radio257263.PlaylistManager".
	 */
	private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);
	public static final String PREFERENCE_STATUS = "STATUS";

	// To support the ability to cancel intents. See handling in
	// <code>onStartCommand()</code> and <code>onHandleIntent()</code>.
	private volatile boolean cancelled;
	// Reference the loader and expander here so they can be cancelled in
	// <code>onStartCommand()</code> and <code>onDestroy()</code>.
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives each service instance. LOAD sets it, EXPAND reads and replaces it,
	 * and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Creates the service with a named worker thread.
	 */
	public Radio257263_PlaylistManager() {
		super("Radio257263_PlaylistManager");
	}

    @Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here, on the main thread, because IntentService runs queued
			// intents one at a time. In onHandleIntent it would only arrive after the running load
			// or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
                /* Set a flag so the task can be cancelled if it has not started.
                However, a loader or expander may be running, which will need to be
                cancelled.
                */
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly; the expander has its
					// own cancel().
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued as well; onHandleIntent returns at once for it.
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set the status to loading. Other components can query it
				// through readStatus().
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist older than 86400000 ms (24 hours) is treated
				// as stale.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;
				// A missing or empty filename fails at once. A null filename is left out of the
				// error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename,
							maxAgeMillisecs);

					// The cancel action may have arrived while loading.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(resultIntent);
						}
					} else {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell the cause.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(resultIntent);
					}
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set the status to expanding. Other components can query it
				// through readStatus().
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist from an earlier LOAD or setCurrentPlaylist. Without
				// one, id stays null and only ERROR_EXPANDING is broadcast.
				Playlist origPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String id = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpand = false;
				String filename = "";

				if (origPlaylist != null) {
					id = origPlaylist.id;
					// All four resource ids must be given: getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveAfterExpand = !"".equals(filename)
							&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						final Resources resources = getResources();
						expandedPlaylist = null;
						if (resources != null) {
							// Rehydrate the text mappings
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.folder);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titleMappings = resources
										.getStringArray(titlesResId);
								final String[] descriptionMappings = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypeMappings = resources
										.getStringArray(trackTypesResId);

								expander.title = origPlaylist.title;
								expander.link = origPlaylist.link;
								expander.description = origPlaylist.description;
								expander.imageUrl = origPlaylist.imageUrl;
								expandedPlaylist = expander.expand(files,
										titleMappings, descriptionMappings,
										trackTypeMappings).build();
							}
						}
					}

					// The cancel action may have arrived while expanding.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}

				// Broadcast an event with the id of the expanded playlist.
				if (expandedPlaylist != null) {
					final Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// From here on, SAVE and getCurrentPlaylist() see the expanded playlist.
					currentPlaylist = expandedPlaylist;
					resultIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcaster.sendBroadcast(resultIntent);
				}
				// Saving runs only after the EXPANDED broadcast has gone out.
				if (saveAfterExpand) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set the status to saving. Other components can query it
				// through readStatus().
				setStatus(PlaylistStatus.SAVING);
				Playlist origPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(origPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
				return;
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; the status
	 * set here tells which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open(), so the time spent opening does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long then = loader.timestamp;
					final long howOldMillisecs = now - then;
					// A maximum age of zero or less accepts a playlist of any age.
					if (maxAgeMillisecs > 0 && (howOldMillisecs < 0 || howOldMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING. An IOException ends up there as well.
	 */
	private void savePlaylist(Playlist origPlaylist, String filename) {
		if (origPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(origPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(resultIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// Keep the status in memory and in the preferences, where readStatus() finds it.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				// commit() writes synchronously, so readStatus() sees the new value as soon as
				// this returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCE_STATUS)) {
				String statusName = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a stored name that is not a
				// PlaylistStatus constant, so renaming a constant breaks values already stored.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the save and is left to finish.
		if (status != PlaylistStatus.SAVING) {
			// Stop a load that is still pending or running.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			// Stop an expansion that is still pending or running.
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	// A maximum age of zero accepts the saved playlist whatever its age.
	static Intent getLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio257263_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Both filename and playlistId may be null; each is added only when present.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

}
