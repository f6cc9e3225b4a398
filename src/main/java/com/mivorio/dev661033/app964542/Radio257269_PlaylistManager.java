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
 * Handles LOAD, EXPAND and SAVE requests one at a time on the worker thread. Each step's status is
 * kept in shared preferences so other components can poll it through readStatus, and each result
 * goes out as a local broadcast.
 */
public class Radio257269_PlaylistManager extends IntentService {

	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied is used to name the worker thread,
	 * which is important only for debugging.
	 */
	public Radio257269_PlaylistManager() {
		super("Radio257269_PlaylistManager");
	}

	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onDestroy and
	 * onStartCommand read it on the main thread while onHandleIntent writes it on the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing in this
	 * class resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance. EXPAND and SAVE both read the playlist left
	 * here by the last successful load or expand.
	 */
	private static Playlist sharedPlaylist;

	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Radio257269_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", playlistFile);
		// A max age of 0 turns off the age check in loadPlaylist, so these loads never come back
		// STALE. The 24 hour default in onHandleIntent applies only when this extra is absent.
		loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// Returns null; a failed load sets ERROR_LOADING, a cancelled one leaves the status
				// to onHandleIntent.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long streamCreateTimeUTCMillis = loader.timestamp;
				long playlistAge = now - streamCreateTimeUTCMillis;
				// The check runs only when maxAgeMilliSecs > 0. A negative age means the creation
				// time is in the future. Example: with a max of 86400000 and a playlist created
				// 90000000 ms ago, the status becomes STALE and null is returned.
				if (maxAgeMilliSecs > 0 && (playlistAge < 0L || playlistAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);

				}
			} catch (FileNotFoundException x) {
				// no playlist is saved yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file is the action prefix without its trailing dot. This must match the
        // name used in setStatus.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string must be an exact PlaylistStatus name, because valueOf throws
            // IllegalArgumentException on any other value.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev661033.app964542.Radio257269.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
		Radio257269_PlaylistManager.sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// save playlist to file
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the loader field so onDestroy can see it. onDestroy leaves it running
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// Send the broadcast
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the playlist or file name is missing or empty, or when writing fails. A
		// successful save returns before this line.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		// Send the broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    static Playlist getSharedPlaylist() {
		return Radio257269_PlaylistManager.sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// Every broadcast in this class goes through broadcastManager, so it must be set before
		// any intent is handled.
		super.onCreate();
		// Get a Local Broadcast Manager to do our broadcasting.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// check whether the loader is currently running
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Skipped while SAVING, so destroying the service does not cut off a save that is in
			// progress.
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// check whether it is expanding
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// the load action has been received
				// load the playlist from the file
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);   // default is 24 hours
				Playlist playlist = null;
				// A missing or empty file name reports ERROR_LOADING and skips loading altogether.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Checked after loading because a CANCEL can arrive on the main thread while the
				// load runs.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					// Send the broadcast loaded new playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so receivers that call
					// getSharedPlaylist get this playlist.
					Radio257269_PlaylistManager.sharedPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
					broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					// Send the broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status carries the reason, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// the expand action has been received
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio257269_PlaylistManager.sharedPlaylist;
				if (playlist == null) {   // something wrong, don't expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);  // don't have playlistId or fileName
					return;
				}
				// Captured before playlist is replaced, so the error broadcasts can still carry
				// the id.
				String playlistId = playlist.id;
				// expand the playlist
				int fileNamesResourceId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
				int trackTitlesResourceId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
				int trackDescriptionsResourceId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
				// An empty file name turns saving off. A null one passes this check, but
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null) {
							String[] fileNames = res.getStringArray(fileNamesResourceId);
							String[] trackTitles = res.getStringArray(trackTitlesResourceId);
							String[] trackDescriptions = res.getStringArray(trackDescriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);
							expander.type = playlist.type;
							expander.source = playlist.source;
							expander.format = playlist.format;
							expander.options = playlist.options;
							// Type, source, format and options are copied from the source playlist
							// so the expanded playlist keeps them.
							playlist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
						} else {  // unable to expand because the expander is null
							playlist = null;
						}
					} else {  // unable to expand because res is null
						playlist = null;
					}
				}
				// Checked after expand returns, because cancel() can be called from the main
				// thread during expansion.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    // update shared playlist inside this service
                    if (playlist != null) {
                        // Send the broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast so receivers read
                        // the expanded version.
                        Radio257269_PlaylistManager.sharedPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
					// save to file
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				} else {  // unable to expand because new playlist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// the save action has been received
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio257269_PlaylistManager.sharedPlaylist;
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread. In onHandleIntent it would wait in the
			// queue behind the request it is meant to stop.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// the cancel action has been received
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stop if the cancel action has been received
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the super call, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
