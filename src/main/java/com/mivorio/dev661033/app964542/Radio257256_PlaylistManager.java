/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, held in a field and also committed to private
 * SharedPreferences, so the static helpers such as readStatus and isLoadingOrExpanding can query
 * it from any context. onHandleIntent dispatches on the action string to loadPlaylist, the expand
 * branch or savePlaylist, and reports results as local broadcasts carrying filename, playlist id
 * or status extras. The resulting playlist is kept in the static currentPlaylist, which EXPAND and
 * SAVE read, so a load or setCurrentPlaylist must come first. A CANCEL intent is caught on the
 * main thread in onStartCommand and sets flags that the worker checks afterwards.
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

public class Radio257256_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy cancel these objects on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * take their STATUS extra from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared, so for the rest of this service instance every
	 * LOAD ends as CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it survives after the service instance is destroyed and is still there for the
	 * next instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio257256_PlaylistManager() {
		super("Radio257256_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which loadPlaylist treats as no age limit, so the stored playlist is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.action.LOAD",
				null,
				context,
				Radio257256_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
		// Must stay a long literal, because getLongExtra returns its one-day default when the
		// stored value is not a long.
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a playlist from storage.
	 *
	 * @param playlistId The file name of the playlist
	 * @param maxAgeMilliseconds The max age of the playlist in milliseconds.
	 * @return The loaded playlist or null if a playlist was not loaded
	 */
	private Playlist loadPlaylist(String playlistId, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		PlaylistStatus newStatus;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The clock is read before load, so the age is measured from when loading started.
				long nowMilliseconds = System.currentTimeMillis();
				loader.load(this, playlistId);

				// A loader that was cancelled without failing sets no status here and returns
				// null, leaving status at LOADING; onHandleIntent then takes its cancelled branch.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long loaderTimestamp = loader.timestamp;
					// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old,
					// the age exceeds the limit, so the status becomes STALE and null is returned.
					// A negative age (a timestamp in the future) is also STALE unless the max age
					// is 0 or less.
					long ageMilliseconds = nowMilliseconds - loaderTimestamp;
					// Ignore max age if set to 0 or less.
					if(maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						loadedPlaylist = loader.getPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						updateStatus(newStatus);
						// AudioService is told of the load before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						newStatus = PlaylistStatus.STALE;
						updateStatus(newStatus);
					}
				} else if(loader.hasFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
					updateStatus(newStatus);
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND and not as ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
				updateStatus(newStatus);
			} catch (IOException ex) {
				ex.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				updateStatus(newStatus);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Returns the status last committed by updateStatus, or UNKNOWN if none has been stored;
	 * valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus persistedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			String memberName = "STATUS";
			if(sharedPrefs.contains(memberName)) {
				String persistedStatusString = sharedPrefs.getString(memberName, PlaylistStatus.UNKNOWN.name());
				persistedStatus = PlaylistStatus.valueOf(persistedStatusString);
			}
		}
		return persistedStatus;
	}

	public static String getActionPrefix() {
		// Matches the action strings used here (for example action.LOAD); the extra keys use a
		// different prefix that lacks the Radio257256 segment.
		return "com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus persistedStatus = readStatus(context);
		return persistedStatus == PlaylistStatus.LOADING || persistedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus persistedStatus = readStatus(context);
		return persistedStatus == PlaylistStatus.SAVING || persistedStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here instead of waiting in the queue, because queued intents are
			// handled one after another and a queued cancel would arrive only after the work it
			// targets. It is still passed to super, and onHandleIntent matches no branch for it.
			if ("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Only cancel the loader if the playlist isn't being saved
		if(status != PlaylistStatus.SAVING) {
			// A loader is left running while status is SAVING, so a save in progress is not cut
			// off; the expander is cancelled whatever the status.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename yields ERROR_SAVING and an ERROR broadcast
		// without a FILENAME extra when the filename is null.
		if(playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a later CANCEL or onDestroy acts on this saving loader
		// instead of any earlier one.
		this.loader = new Playlist.PlaylistLoader(playlist);
		PlaylistStatus newStatus;
		if(loader == null) return;

		try {
			loader.save(this, filename);
			newStatus = PlaylistStatus.SAVED;
			updateStatus(newStatus);
			// Broadcast the saved event
			Intent saveBroadcast = new Intent();
			saveBroadcast.setAction("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			saveBroadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(saveBroadcast);
		} catch(IOException ex) {
			ex.printStackTrace();
			newStatus = PlaylistStatus.ERROR_SAVING;
			updateStatus(newStatus);
			broadcastError(filename, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Used only when a LOAD intent lacks the max-age extra; createLoadIntent always sets it to
		// 0.
		final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000; // 1 day in milliseconds

		if(intent == null) {
			return;
		}
		final String action = intent.getAction();
		if("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is committed first, so isLoadingOrExpanding reports true while the file is
			// being read.
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
			final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
			if(filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Checks both the service-wide flag and the objects' own state, since a CANCEL may
				// land before or during loadPlaylist.
				if (!cancelled &&
					(loader == null || !loader.isCancelled()) &&
					(expander == null || !expander.isCancelled()) ) {
					if (playlist != null) {
						// Inform any listeners that the playlist has been loaded
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful, uncancelled load;
							// on failure the previous playlist stays.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}  else {
						// Inform any listeners that the playlist failed to load
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, normally STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		} else if("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.action.EXPAND".equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// Works on the playlist from the last load or expansion; with none, it fails at once
			// with an ERROR broadcast carrying neither filename nor id.
			final Playlist origPlaylist = currentPlaylist;
			if(origPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = origPlaylist.id;
			String filename = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			boolean savePlaylist = false;
			// Each id is passed to getStringArray, so all four extras must name string-array
			// resources; 0 is the value used when an extra is absent.
			filesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
			titlesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
			descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
			// Saving after expansion is considered only for a non-empty filename; a null filename
			// passes this check, and savePlaylist then reports ERROR_SAVING.
			if(!"".equals(filename)) {
				savePlaylist = intent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}

			Playlist expandedPlaylist = null;
			if(cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylist.id);
				return;
			} else {
				if(origPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander's own arrays come from the original playlist, while expand
						// receives the four resource arrays.
						expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.folder);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							expander.files = origPlaylist.files;
							expander.titles = origPlaylist.titles;
							expander.descriptions = origPlaylist.descriptions;
							expander.trackTypes = origPlaylist.trackTypes;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// Cancellation is checked before success, so a cancelled expansion is never published
			// even if build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService hears of the expansion before currentPlaylist is replaced and the
				// broadcast goes out.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					// Inform any listeners that the playlist has been expanded
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (savePlaylist) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.action.SAVE".equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// SAVE writes the in-memory currentPlaylist, so nothing is saved unless a load or
			// expansion stored one first.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		// The field is set before the preference write, so broadcastError sees the new status even
		// if the preferences are unavailable.
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				String prefName = "STATUS";
				editor.putString(prefName, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so updateStatus must run before each call; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev661033.app964542.Radio257256.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
