/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome as a local broadcast whose action starts with getActionPrefix(). Each step
 * records a PlaylistStatus in the volatile status field and in private SharedPreferences under
 * "STATUS", so readStatus and the isLoading, isExpanding and isSaving checks can follow progress
 * from any ContextWrapper. The static currentPlaylist is set by a successful LOAD or EXPAND or by
 * setCurrentPlaylist, and EXPAND uses it as its base while SAVE writes it out. CANCEL takes effect
 * in onStartCommand, which flags the running loader or expander instead of waiting its turn in the
 * queue.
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

public class Radio257259_PlaylistManager extends IntentService {
	/**
	 * Actions handled by onHandleIntent; CANCEL is also checked in onStartCommand.
	 */
	private static class Actions {
		static final String LOAD = "com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.action.LOAD";
		static final String EXPAND = "com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.action.EXPAND";
		static final String SAVE = "com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.action.SAVE";
		static final String CANCEL = "com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.action.CANCEL";
	}
	
	/**
	 * Keys read from incoming request intents and also written onto the broadcasts this service
	 * sends.
	 */
	private static class Extras {
		static final String PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
		static final String STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
		static final String FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
		static final String FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		static final String MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	}
	
	/**
	 * Written by setStatus on the worker thread and read by broadcastError and onDestroy; the same
	 * value is mirrored to SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared by every caller of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread; nothing here resets
	 * it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by every load and save so that CANCEL and onDestroy reach the loader currently in
	 * use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio257259_PlaylistManager() {
		super("Radio257259_PlaylistManager");
	}
	
	/**
	 * A maximum age of 0 turns off the staleness test in loadPlaylist; without this extra
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String file) {
		final Intent result = new Intent(Actions.LOAD, null, context, Radio257259_PlaylistManager.class);
		result.putExtra(Extras.FILENAME, file);
		result.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Returns the loaded playlist with status FRESH, or null with STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled load is left for onHandleIntent to report.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			Playlist result = null;
			// The clock is read before load runs, so the time spent loading is not added to the
			// age.
			final long now = System.currentTimeMillis();
			loader.load(this, fileName);
			// A cancelled load returns null without changing the status, which stays as the caller
			// set it. A failed load returns null with ERROR_LOADING.
			if (loader.isCancelled()) return null;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example: with a limit of 86400000 and a timestamp 90000000 ms before now, age
			// exceeds the limit and the result is STALE; a negative age is also treated as stale,
			// and a limit of 0 skips both tests.
			final long age = now - loader.timestamp;
			if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the result as currentPlaylist.
			AudioService.onPlaylistLoaded(result);
			return result;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev661033.app964542.Radio257259.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains("STATUS")) return result;
		final String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		result = PlaylistStatus.valueOf(status);
		return result;
	}
	
	/**
	 * Every broadcast action is this prefix plus "broadcast." and a name; the Actions constants
	 * start with the same text.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty file name fails at once with ERROR_SAVING and an error broadcast; otherwise
	 * the status passes through SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Assigned to the field so that onDestroy, which skips the loader while SAVING, leaves
		// this save running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Extras.FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field is set before the preferences so that broadcastError, which reads the field,
	 * reports this status; commit writes synchronously, so readStatus sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev661033.app964542.Radio257259.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the status set just before this call, so callers must call setStatus
	 * first; FILENAME and PLAYLIST_ID are added only when they are not null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Extras.STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(Extras.FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = Radio257259_PlaylistManager.readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reports true for EXPANDING as well as LOADING.
	 */
	static boolean isLoading(final ContextWrapper wrapper) {
		final PlaylistStatus status = Radio257259_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reports true for EXPANDING as well as SAVING.
	 */
	static boolean isSaving(final ContextWrapper wrapper) {
		final PlaylistStatus status = Radio257259_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader in use while SAVING is left alone so the write is not cut off; otherwise a pending
	 * or running loader is marked cancelled, and a pending or running expander is cancelled in
	 * every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	
	/**
	 * Intents are handled one at a time on the worker thread, so each action runs to completion
	 * before the next begins.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.LOAD.equals(action)) {
				// Set before the file name is checked, so isLoading reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(Extras.FILENAME);
				final long maxAgeMilliSeconds = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L); // default to one day stale
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist loaded = loadPlaylist(fileName, maxAgeMilliSeconds);
				// Any cancellation seen after the load overrides its result and is reported as
				// CANCELLED_LOADING, including an expander cancelled earlier in this service
				// instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				if (loaded == null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Extras.STATUS, status.name());
					broadcast.putExtra(Extras.FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				if (loaded != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so receivers that call getCurrentPlaylist get the new
					// playlist.
					Radio257259_PlaylistManager.currentPlaylist = loaded;
					broadcast.putExtra(Extras.FILENAME, fileName);
					broadcast.putExtra(Extras.PLAYLIST_ID, loaded.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			if (Actions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Depends on an earlier LOAD, EXPAND or setCurrentPlaylist; without one the
				// request ends with ERROR_EXPANDING.
				final Playlist base = Radio257259_PlaylistManager.getCurrentPlaylist();
				if (base == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = base.id;
				Playlist result = null;
				final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(Extras.FILENAME);
				boolean save = false;
				// A null FILENAME still passes this check, and savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(fileName)) {
					save = intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
				}
				// Checked before expanding so that no resource arrays are read after a CANCEL.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
					result = null;
					return;
				} else {
					result = expandPlaylist(base, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				// A cancel that arrives during expansion throws away the result, even a successful
				// one.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, which then replaces the base one
					// as current.
					AudioService.onPlaylistExpanded(result);
					if (result != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the base as current before the broadcast
						// goes out.
						Radio257259_PlaylistManager.currentPlaylist = result;
						broadcast.putExtra(Extras.PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving follows the EXPANDED broadcast, so the status moves on from EXPANDED
					// to SAVING and then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(result, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				return;
			}
			if (Actions.SAVE.equals(action)) {
				// savePlaylist also sets SAVING, unless the playlist or file name is missing.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(Extras.FILENAME);
				savePlaylist(Radio257259_PlaylistManager.currentPlaylist, fileName);
				return;
			}
			// Reached only after earlier queued intents; the cancel itself was done in
			// onStartCommand, so nothing is left to do here.
			if (Actions.CANCEL.equals(action)) {
				return;
			}
		}
	}
	
	/**
	 * Builds a new playlist with the base's id and folder from four resource string arrays,
	 * carrying over author, description, category and image URL; returns null if the base or
	 * resources are missing.
	 */
	private Playlist expandPlaylist(final Playlist basePlaylist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		if (basePlaylist == null) return null;
		final Resources res = getResources();
		if (res == null) return null;
		Playlist result = null;
		// Stored in the field before the arrays are read, so CANCEL and onDestroy can reach it.
		expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
		if (expander == null) return result;
		final String[] files = res.getStringArray(filesResId);
		final String[] titles = res.getStringArray(titlesResId);
		final String[] descriptions = res.getStringArray(descriptionsResId);
		final String[] trackTypes = res.getStringArray(trackTypesResId);
		expander.author = basePlaylist.author;
		expander.description = basePlaylist.description;
		expander.category = basePlaylist.category;
		expander.imageUrl = basePlaylist.imageUrl;
		result = expander.expand(files, titles, descriptions, trackTypes).build();
		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled immediately here instead of waiting in the onHandleIntent queue
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.CANCEL.equals(action)) {
				// Stays set for this service instance, so a LOAD or EXPAND still in the queue
				// reports a cancelled status.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// super.onStartCommand below still queues this CANCEL intent, and onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
