/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from string-array resources,
 * and SAVE writes a playlist to a file. Each outcome is reported as a local broadcast. Each status
 * change is stored in the volatile status field and also committed to private SharedPreferences,
 * so the static readStatus and is* helpers can query it from other components. Loaded and expanded
 * playlists are kept in the static currentPlaylist, and EXPAND and SAVE work on whatever it holds,
 * so a LOAD or setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on
 * the main thread, because onHandleIntent would only reach it after the running job.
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

public class Radio257284_PlaylistManager extends IntentService {

	private static final String ACTION_BASE = "com.mivorio.dev661033.app964542.Radio257284.PlaylistManager.";
	private static final String EXTRA_BASE = "com.mivorio.dev661033.app964542.PlaylistManager.";

	/**
	 * Request actions handled by onHandleIntent, and the broadcast actions sent back through
	 * LocalBroadcastManager.
	 */
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";

	/**
	 * A non-positive value accepts a playlist of any age. createLoadIntent sets 0, and an intent
	 * without this extra gets 1000*60*60*24 = 86,400,000 ms, which is one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

	/**
	 * These ids are read as string arrays during EXPAND. A missing extra yields 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";

	/**
	 * Preference key whose value is PlaylistStatus.name(), written only by setStatus.
	 */
	private static final String STATUS_KEY = "STATUS";

	private static final String sharedPrefsName = "com.mivorio.dev661033.app964542.Radio257284.PlaylistManager";
	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * read or cancel them while the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * This field is static, so it outlives each service instance and is shared with
	 * getCurrentPlaylist callers in the same process.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio257284_PlaylistManager() {
		super("Radio257284_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file no matter how old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio257284_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null when it is stale, missing, failed or cancelled. On a cancel
	 * the status is left unchanged, still LOADING from the caller. The age is the call start time
	 * minus loader.timestamp. For example, with a max age of 86,400,000 and a timestamp two days
	 * old, the age is 172,800,000, which is above the limit, so the status becomes STALE. A
	 * negative age, meaning a timestamp later than the start, is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus s = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long expandStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long playlistAge = expandStart - loader.timestamp;
						// a non-positive max age accepts a playlist of any age
						if (maxAgeMillis <= 0) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(playlist);
						} else if ((playlistAge < 0)
								|| (playlistAge > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						} else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						s = PlaylistStatus.ERROR_LOADING;
					}
				}
			} catch (FileNotFoundException e) {
				s = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				s = PlaylistStatus.ERROR_LOADING;
			}
			// Failure statuses are gathered in s so that all error paths end in a single setStatus
			// call.
			if (s != null) {
				setStatus(s);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been committed under STATUS_KEY.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(sharedPrefsName,
				Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			if (statusPrefs.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(statusPrefs
						.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Saves only a non-null playlist to a non-empty filename. On success it sets SAVED and
	 * broadcasts PLAYLIST_SAVED with the filename. A rejected input or an IOException falls
	 * through to ERROR_SAVING and an ACTION_ERROR broadcast.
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
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				// The return skips the error tail below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes the change before it returns, so a readStatus call made right afterwards sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences statusPrefs = getSharedPreferences(
				sharedPrefsName, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the failure status before
	 * calling this. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These predicates read the committed status, not the field, so they work without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any onHandleIntent broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	@Override
	public void onDestroy() {
		// The loader is left running during SAVING so that a save is not cut short. A pending or
		// running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isPending() || loader.isRunning())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.isPending() || expander.isRunning())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24);
				if ((loadFilename == null) || "".equals(loadFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFilename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(loadFilename, maxAgeMillisecs);
					// Any cancel signal turns the result into CANCELLED_LOADING. This includes an
					// expander left in a cancelled state by an earlier EXPAND.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFilename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent doneIntent = new Intent();
							doneIntent.setAction(ACTION_PLAYLIST_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(loadedPlaylist);
							doneIntent.putExtra(EXTRA_FILENAME, loadFilename);
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(doneIntent);
						}
					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING, and the reason is sent in
						// EXTRA_STATUS.
						Intent errorIntent = new Intent();
						errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, loadFilename);
						broadcastManager.sendBroadcast(errorIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist kept by an earlier LOAD or expand.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistID = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. If EXTRA_SAVE_AFTER_EXPANDING is
					// true, savePlaylist then rejects the null filename and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// a cancel seen here is reported, and nothing else is done
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								// The new playlist copies author, album, image and category from
								// the source, and only its tracks come from the arrays.
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.album = sourcePlaylist.album;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.category = sourcePlaylist.category;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked again after expand, because onStartCommand can
					// cancel the expander while expand is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						// The order is: status EXPANDED, AudioService notified, currentPlaylist
						// replaced, broadcast sent, then the optional save. A save therefore
						// changes the status on from EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				if (intent != null) {
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
