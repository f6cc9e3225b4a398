/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can check progress through
 * readStatus and the isX helpers. A loaded or expanded playlist goes into the static
 * currentPlaylist, which a later expand or save reads; AudioService hears of a new playlist before
 * the broadcast is sent. Cancel requests are caught in onStartCommand on the main thread, which
 * flags the running loader or expander while the worker is still busy.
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

public class Radio257240_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.mivorio.dev661033.app964542.Radio257240.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * The action prefix minus its final dot; it names the preferences file that both setStatus and
	 * readStatus use.
	 */
	private static final String PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private LocalBroadcastManager broadcastManager;		
	/**
	 * Last value passed to setStatus; it is volatile because the worker writes it and onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander are volatile because onStartCommand and onDestroy cancel them from the
	 * main thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request; the worker checks it after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;	
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty;
	 * it is written after a successful load or expand and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored string must be a current
	 * PlaylistStatus name, because valueOf throws on any other.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
			    status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));				
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Radio257240_PlaylistManager() {
		super("Radio257240_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
	    if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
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
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving, so a save in progress is not marked cancelled; the
		// expander is cancelled whatever the status.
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
		
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);			    	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, used when the
				// extra is absent; createLoadIntent passes 0 instead, which turns the age check
				// off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24 * 60 * 60 * 1000);				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and not published.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);			    	
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Notify using local broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Notify using local broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}								
				} else {
			    	setStatus(PlaylistStatus.ERROR_LOADING);			    	
					broadcastError(filename, null);
				}
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Expansion works on currentPlaylist; without an earlier load or
		    	// setCurrentPlaylist it ends in ERROR_EXPANDING with no ids in the broadcast.
		    	Playlist playlist = currentPlaylist;
		    	Playlist expandedPlaylist = null;
		    	if (playlist != null) {
			    	// The id is kept so that error broadcasts name the playlist that was being
			    	// expanded.
			    	final String previousPlaylistId = playlist.id; 
			    	// Each id defaults to 0 and must name a string-array resource, since
			    	// getStringArray throws Resources.NotFoundException for an unknown id.
			    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// A null filename passes this test and is refused later by savePlaylist, which
			    	// reports ERROR_SAVING.
			    	final boolean saveAfterExpanding = ((!"".equals(filename))
			    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			    	if (cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
			    	} else if (playlist != null) {
			    		Resources r = getResources();
			    		if (r != null) {
			    			expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
			    			if (expander != null) {
			    				String[] files = r.getStringArray(filesResId);
			    				String[] titles = r.getStringArray(titlesResId);
			    				String[] descrs = r.getStringArray(descrsResId);
			    				String[] trackTypes = r.getStringArray(trackTypesResId);
			    				// Metadata is copied onto the expander so that the built playlist
			    				// keeps the source playlist's description, image, author and link.
			    				expander.description = playlist.description;			    				
			    				expander.imageUrl = playlist.imageUrl;			    				
			    				expander.author = playlist.author;			    				
			    				expander.link = playlist.link;			    				
			    				expandedPlaylist = expander.expand(files, titles, descrs, trackTypes).build();
			    			}
			    		}
			    	}
			    	// A cancel during expansion wins over any result the expander built.
			    	if (expander != null && expander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylistId);
			    	} else if (expandedPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		// AudioService is told before currentPlaylist is replaced and the
			    		// broadcast goes out.
			    		AudioService.onPlaylistExpanded(expandedPlaylist);
						// Notify using local broadcast
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						// Saving runs after the EXPANDED broadcast, so receivers get that before
						// SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);	
						}
			    	} else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, previousPlaylistId);
			    	}
		    	} else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);			    	
		    	}			    	
		    } else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// handled before worker thread processes intent			    	
		    }
	    }
	}
	
	/**
	 * Returns null for a stale, missing or unreadable file, and also when the read was cancelled
	 * or failed without an exception. Status is set on every path except a cancelled read, where
	 * it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {		
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
    			// now is taken before the read; loadAge is the gap between it and the loader's
    			// timestamp.
    			long now = System.currentTimeMillis();
				loader.load(this, filename);
        		if (!loader.isCancelled() && !loader.hasFailed()) {
        			long loadAge = now - loader.timestamp;					
        			// A max age of 0 or less accepts any age; otherwise the age must lie between 0
        			// and the max, so with the 86,400,000 ms default a file 90,000,000 ms old is
        			// STALE, and so is one whose timestamp is later than now.
        			if ((maxAgeMillisecs <= 0) || ((loadAge >= 0) && (loadAge <= maxAgeMillisecs))) {
        				playlist = loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				AudioService.onPlaylistLoaded(playlist);
        			} else {
        				setStatus(PlaylistStatus.STALE);			        			
        			}								
        		} else if (loader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}								
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}										
		}
		return playlist;				
	}

	/**
	 * Saves through a loader that wraps the playlist; reaching the end means a null playlist, a
	 * null or empty filename, or an IOException, all of them reported as ERROR_SAVING together
	 * with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the field, so onDestroy sees it and, with SAVING status,
			// does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Notify using local broadcast
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);			    	
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Save to preferences so we can tell our status any time
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows it.
				e.commit();
			}
		}
	}
	
	/**
	 * The status name is always included; filename and playlist id are added only when non-null,
	 * so receivers must allow either extra to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}				
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Passes a max age of 0, so loadPlaylist accepts the file whatever its age.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio257240_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

}
