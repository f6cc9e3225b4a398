/*
 * Runs playlist work on the service's worker thread: LOAD reads a playlist file, EXPAND builds a
 * larger playlist from the last one plus string-array resources, SAVE writes the last playlist to
 * a file, and CANCEL stops work in progress. Each step stores its status both in the volatile
 * field and in private SharedPreferences under "STATUS", so the static readStatus and is* helpers
 * can query progress from any component. Results go out as local broadcasts whose actions start
 * with getPackagePrefix(). The static lastPlaylist links the actions: a successful LOAD or EXPAND
 * sets it, and EXPAND and SAVE read it, so they need an earlier LOAD or setLastPlaylist call.
 * CANCEL is handled in onStartCommand, before the intent is queued.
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

public class Radio257272_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a destroyed service instance for as long as the process lives; it is
	 * read by EXPAND and SAVE.
	 */
	private static Playlist lastPlaylist = null;

	/**
	 * Written on the worker thread by saveStatus and read on the main thread in onDestroy, hence
	 * volatile; broadcastError and PLAYLIST_NOT_LOADED report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy mark it cancelled from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent and never cleared here, so LOAD and EXPAND intents handled later
	 * by this instance end as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Assigned in onCreate; every broadcast in this class depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager = null;

	public Radio257272_PlaylistManager() {
		super("Radio257272_PlaylistManager");
	}

	/**
	 * Without the explicit 0 here, onHandleIntent would apply its default maximum age of 24 * 3600
	 * * 1000 = 86,400,000 ms.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		// Create intent and add the file name
		final Intent loadIntent = new Intent(getPackagePrefix() + "action.LOAD", null, context, Radio257272_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 disables the staleness check
		loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. Every outcome but a cancel stores a status here.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			final PlaylistStatus loadStatus;

			try {
				// The time is taken before loading, so the age counts from the start of the load
				// rather than from its end.
				final long now = System.currentTimeMillis();

				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// Example: with a max age of 86,400,000 ms, a file stamped 90,000,000 ms
					// before now is STALE, and so is one stamped in the future (negative age).
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						saveStatus(PlaylistStatus.STALE);

						return null;
					}

					result = loader.getPlaylist(this);

					saveStatus(PlaylistStatus.FRESH);
					// Runs after FRESH is stored, so the audio service is notified before the
					// caller broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}

				return result;
			} catch (final FileNotFoundException e) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}

			saveStatus(loadStatus);
		}

		return result;
	}

	/**
	 * Reads from preferences rather than the instance field, so it also works when the service
	 * isn't running; an unknown stored name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Get Radio257272_PlaylistManager preferences
		final SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// Get the saved status and return it
			final String storedStatus = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(storedStatus);
		}

		return status;
	}

	/**
	 * onHandleIntent builds action names from this prefix and compares them, so intents must be
	 * built with the same prefix to be recognised.
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev661033.app964542.Radio257272.PlaylistManager.";
	}

	/**
	 * Lets callers provide the playlist that a later EXPAND or SAVE will use.
	 */
	static void setLastPlaylist(final Playlist playlist) {
		Radio257272_PlaylistManager.lastPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING with
	 * an error broadcast; an IOException reaches the same end because saveError stays true.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saveError = true;

		if (playlist != null && filename != null && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saveError = false;
					// SAVED is stored before PLAYLIST_SAVED is broadcast, so receivers calling
					// readStatus already see the final status.
					saveStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		if (saveError) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void saveStatus(final PlaylistStatus status) {
		this.status = status;

		// Get Radio257272_PlaylistManager preferences
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			// Obtain a preferences editor
			final SharedPreferences.Editor e = prefs.edit();

			if (e != null) {
				// Save the status string
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * Puts the current status field into the broadcast, so callers store the error status with
	 * saveStatus first, as every call here does.
	 */
	private void broadcastError(final String fileName, final String id) {
		final Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
		}
		if (id != null) {
			intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING; otherwise a pending or running
		// loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService delivers intents here one at a time on its worker thread.
		if (intent != null) {
			final String action = intent.getAction();

			if ((getPackagePrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored first so isLoading reports true for the whole load.
				saveStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the maximum age defaults to 86,400,000 ms (one day).
				final long maxXMLAge = intent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);

				if (fileName == null || "".equals(fileName)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// Load the local file
					final Playlist playlist = loadPlaylist(fileName, maxXMLAge);

					// The flag and the two cancelled states can each be set from the main thread
					// while the load runs; any one of them turns the result into
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist changes only on a successful load, so EXPAND and
								// SAVE never see a failed result.
								lastPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
								broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Reports the status loadPlaylist stored, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(broadcast);
						}

					} else {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);

				// This local hides the static field of the same name for the rest of this branch.
				final Playlist lastPlaylist = getLastPlaylist();
				String id = null;
				Playlist expanded = null;

				if (lastPlaylist != null) {
					id = lastPlaylist.id;

					// A missing resource extra defaults to 0 and is passed unchanged to
					// getStringArray.
					final int fileResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename passes this check, and
					// savePlaylist then ends as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						return;
					} else if (lastPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new expander starts from the last playlist's id and folder, then
							// takes on its author, link, description and image URL.
							expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.folder);
							if (expander != null) {
								final String[] urls = res.getStringArray(fileResId);
								final String[] titles = res.getStringArray(titleResId);
								final String[] descriptions = res.getStringArray(descriptionResId);
								final String[] types = res.getStringArray(trackTypeResId);
								expander.author = lastPlaylist.author;
								expander.link = lastPlaylist.link;
								expander.description = lastPlaylist.description;
								expander.imageUrl = lastPlaylist.imageUrl;
								final Playlist newPlaylist = expander.expand(urls, titles, descriptions, types).build();

								expanded = newPlaylist;
							}
						}
					}

					// Cancellation is checked before success, so a playlist built while CANCEL
					// arrived is discarded.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing lastPlaylist means a later SAVE writes the expanded
							// playlist.
							Radio257272_PlaylistManager.lastPlaylist = expanded;
							broadcast.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							// Save the expanded playlist
							savePlaylist(expanded, filename);
						}

					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no last playlist there is no id to report, so the error broadcast
					// carries neither a file name nor an id.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				// Save the last playlist to the given file
				final String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
				savePlaylist(getLastPlaylist(), fileName);
			} else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// This runs on the main thread before the intent is queued, so a load or expand already
		// running on the worker thread sees the cancel at once.
		if (intent != null && (getPackagePrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued here; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
