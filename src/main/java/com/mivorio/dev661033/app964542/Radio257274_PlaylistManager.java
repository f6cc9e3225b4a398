/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile status field and also in private SharedPreferences, so the static helpers can report
 * progress without a service instance. A load reads a playlist through Playlist.PlaylistLoader
 * into currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources through Playlist.PlaylistExpander, and a save writes a playlist to a
 * file. A CANCEL intent is acted on in onStartCommand by setting a flag and cancelling whichever
 * loader or expander is active.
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

public class Radio257274_PlaylistManager extends IntentService {
	/**
	 * Preferences file holding the "STATUS" key that setStatus writes and readStatus reads.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257274.PlaylistManager";

	public static String getPrefix() {
		return "com.mivorio.dev661033.app964542.Radio257274.PlaylistManager.";
	}

	/**
	 * Action and broadcast names share the getPrefix() namespace, while the extra keys below use a
	 * separate fixed prefix.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
	/**
	 * Set by onStartCommand on the calling thread and read on the worker thread, hence volatile.
	 * Nothing in this class clears it once set.
	 */
	private volatile boolean cancelled;
	/**
	 * The active loader and expander are kept in fields so that onStartCommand and onDestroy can
	 * cancel them from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the last loaded or expanded playlist outlives any one service instance and is
	 * shared with callers through the accessors below.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio257274_PlaylistManager() {
		super("Radio257274_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist.  This will not actually load the playlist - this method simply
	 * creates the intent so you may schedule it for execution at some arbitrary point in the future.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio257274_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so a saved copy of any age
		// is accepted. An intent without this extra gets the one-day default instead.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Reads the persisted status, not a field, and returns UNKNOWN when nothing is stored. A
	 * stored name must match a PlaylistStatus constant, because valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			String statusName;
			if (prefs.contains("STATUS")) {
				statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}

		return result;
	}

	/**
	 * Errors, cancellations and finished states all give false here; only the two in-progress
	 * states count.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);

		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);

		if (status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result and error is sent through this manager, so it must exist before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//- Cancel any asynchronous tasks...
		if (status != PlaylistStatus.SAVING) {
			// A loader is left running while status is SAVING so that a save can finish. Otherwise
			// a pending or running loader is marked CANCELLED.
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status is.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before validation, so even a rejected request passes through
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the default is 86,400,000 ms, which is one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist sets the outcome status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING). It returns a playlist only after setting FRESH.
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					//- If the loading operation has been cancelled, report the cancellation...
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						//- If we successfully loaded the playlist...
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast is sent, so
								// receivers that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// Carries the status that loadPlaylist left behind, so receivers can
							// tell a missing file from a stale or unreadable one.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// sourcePlaylist and playlistId keep the identity of the playlist before
					// expansion, because playlist is reassigned to the expanded result below.
					final Playlist sourcePlaylist = playlist;
					final String playlistId = playlist.id;
					// Each of these four IDs must name a string-array resource; the default of 0
					// names none.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when requested and the filename is not empty. A null
					// filename passes this test, and savePlaylist then refuses it with
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					//- If the expansion operation has been cancelled before we started, report the cancellation...
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Copies the source playlist's image URL, author, description and
							// album onto the expander before it expands.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);

							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.album = playlist.album;
								// build() produces the new Playlist that replaces playlist from
								// here on.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					//- If the expansion operation has been cancelled, report the cancellation...
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							// EXPANDED is recorded before AudioService is notified and the
							// broadcast is sent. An optional save afterwards moves status on to
							// SAVING, then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							// Passes the expanded result.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}

							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist or no filename, savePlaylist records ERROR_SAVING and
				// broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				//- Cancellation is handled in onStartCommand...
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the thread that starts the service, ahead of the worker queue, so CANCEL can
		// reach a load or expand that is still running. In onHandleIntent it would be seen only
		// after that work ended.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf ends the service, and onDestroy then repeats the cancellation for any
				// pending or running task.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		int result = super.onStartCommand(intent, flags, startId);

		return result;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// now is taken before load, so the time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load that has not failed leaves status at LOADING. The cancellation
				// check in onHandleIntent then records CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					//- The loading process was cancelled or hit an error after trying...
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					result = null;
				} else {
					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
					// now, the age is 90,000,000, which exceeds the max, so the status is STALE. A
					// timestamp later than now gives a negative age, which is also STALE.
					long ageMillisecs = now - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						result = playlistLoader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught ahead of its superclass IOException, so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Sets SAVING itself, so it serves both ACTION_SAVE and the save after an expand. Success
	 * records SAVED and broadcasts the filename; an IOException records ERROR_SAVING and
	 * broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistLoader means a CANCEL during the save flags this save-mode loader.
			// onDestroy skips the loader while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns. The
	 * field copy feeds broadcastError and the NOT_LOADED broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers must set the error status first. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(errorIntent);
	}
}
