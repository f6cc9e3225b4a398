/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources on top of the static current playlist, and SAVE
 * writes the current playlist to a file. Each step records its progress through setStatus, which
 * keeps the status both in a field and in private SharedPreferences so that static helpers such as
 * readStatus can query it from any Context. Results go out as local broadcasts carrying the file
 * name, playlist id or status name. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it sets the cancelled flag and cancels the live loader and expander while the
 * worker is still busy. EXPAND and SAVE both act on the playlist held in currentPlaylist, so a
 * LOAD or a setCurrentPlaylist call must come first.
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

/**
 * Loads, expands and saves playlists in the background.
 */
public class Radio257336_PlaylistManager extends IntentService {
	/**
	 * The currently loaded playlist
	 */
	private static  Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name, and onDestroy reads it to spare a running save.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread sets it in loadPlaylist and savePlaylist while
	 * onStartCommand and onDestroy cancel it from the main thread; it holds the most recent
	 * loader, which may already be finished.
	 */
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so once set, every later LOAD
	 * or EXPAND handled by the same service instance ends as cancelled.
	 */
	volatile private boolean cancelled;
	
	/**
	 * Assigned in onCreate, which runs before any intent is delivered; every broadcast in this
	 * class goes through it, so they stay inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Radio257336_PlaylistManager() {
        super("Radio257336_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
	    // The action equals getActionPrefix() plus "action.LOAD", which is the string
	    // onHandleIntent matches.
	    Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257336.PlaylistManager.action.LOAD",
								   null,
								   context,
								   Radio257336_PlaylistManager.class);
	    intent.putExtra( "com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename );
	    // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
	    // the limit is above zero.
	    intent.putExtra( "com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
	    return intent;
    }
    
	/**
	 * Shared prefix of the action and broadcast names used in this class, for example the prefix
	 * plus "broadcast.ERROR".
	 */
	public static String getActionPrefix() { return "com.mivorio.dev661033.app964542.Radio257336" + ".PlaylistManager."; };
	
	/**
	 * Sends the ERROR broadcast for every failed or cancelled action; receivers tell the cases
	 * apart by the STATUS extra, so setStatus must run before this call. File name and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError( String fileName, String playlistId ) {
		Intent notify = new Intent();
		notify.setAction("com.mivorio.dev661033.app964542.Radio257336" + ".PlaylistManager.broadcast.ERROR");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra("com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.STATUS", status.name());
		if ( fileName != null ) {
			notify.putExtra("com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.FILENAME", fileName);
		}
		if ( playlistId != null ) {
			notify.putExtra("com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(notify);
	}

	/**
	 * Writes pl to fileName through a PlaylistLoader and broadcasts PLAYLIST_SAVED on success. A
	 * null playlist, a null or empty file name, or an IOException all fall through to ERROR_SAVING
	 * plus an error broadcast with the file name. The loader is stored in the field, and onDestroy
	 * skips cancelling it while the status is SAVING.
	 */
	private void savePlaylist( Playlist pl, String fileName ) {
		if ( pl != null && fileName != null && ! "".equals( fileName ) ) {
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( pl );
			if ( loader != null ) {
				try {
					loader.save(this, fileName);
					setStatus( PlaylistStatus.SAVED );
					Intent notify = new Intent();
					notify.setAction("com.mivorio.dev661033.app964542.Radio257336" + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra("com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(notify);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Returns true if the stored status says a playlist is being expanded.
	 * @param cw a Context or Activity
	 */
	static boolean isExpanding( ContextWrapper cw ) {
		// Reads the persisted status rather than the field, so an Activity can call it without a
		// reference to the service instance.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper cw ) {
		PlaylistStatus status = readStatus( cw );
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper cw ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus( cw );
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it turns the stored string
	 * back into the enum constant that setStatus wrote.
	 */
	static PlaylistStatus readStatus( ContextWrapper cw ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
			"com.mivorio.dev661033.app964542.Radio257336.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains("STATUS") ) {
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio257336_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void setStatus( PlaylistStatus s ) {
		status = s;
		SharedPreferences prefs = this.getSharedPreferences(
			"com.mivorio.dev661033.app964542.Radio257336.PlaylistManager",
				Context.MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", s.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null if loading was cancelled or failed, if the playlist is stale, if the file is
	 * missing, or if an IOException occurs. The cancelled case leaves the status as it was; a
	 * failed load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// now is taken before load, so the age counts from when loading started; a file
				// whose timestamp lies after now gives a negative age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ( loader.isCancelled() || loader.hasFailed() ) {
					// loading failed or interrupted
					if ( ! loader.isCancelled() ) {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
					return null;
				} else {
					long age = now - loader.timestamp;
					// With maxAgeMillisecs 86400000 and a timestamp 30 hours before now, age is
					// 108000000, which exceeds the limit, so the result is STALE; a negative age
					// is also STALE, and with maxAgeMillisecs 0 the check is skipped.
					if ( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) ) {
						// playlist is not up-to-date
						setStatus( PlaylistStatus.STALE );
						return null;
					}
				}
                pl = loader.getPlaylist(this);
                setStatus( PlaylistStatus.FRESH );
                // AudioService hears of the playlist before onHandleIntent sets currentPlaylist
                // and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(pl);
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so this catch must stay
            	// first to report NOT_FOUND instead of ERROR_LOADING.
            	setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus( PlaylistStatus.ERROR_LOADING );
            }
		}
		return pl;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A loader is cancelled by setting its state directly, while the expander is cancelled
		// through its cancel method, the same way onStartCommand does it.
		if ( status != PlaylistStatus.SAVING && loader != null
			 && ( loader.isPending() || loader.isRunning() ) ) {
			// don't cancel playlists being saved; cancel only loaders
			// that have already started
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			// cancel only if the expander has already started
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if ( intent != null ) {
            final String action = intent.getAction();
	        if (("com.mivorio.dev661033.app964542.Radio257336" + ".PlaylistManager.action.LOAD").equals(action)) {
	            // LOADING is persisted before the file name is even checked, so
	            // isLoadingOrExpanding reports true for the whole load.
	            setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours; this default applies only when the intent has no
                // max-age extra, and createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(
                	"com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
                	86400000L );
                if ( filename != null && ! "".equals( filename ) ) {
                	Playlist pl = loadPlaylist(filename, maxAge);
                    // The loader and expander tests read as loader != null &&
                    // loader.isCancelled(), and the same for the expander. Cancellation is checked
                    // before the null result because a cancelled loadPlaylist also returns null
                    // and would otherwise be reported as PLAYLIST_NOT_LOADED.
                    if ( cancelled || ! ( loader == null || ! loader.isCancelled() ) || ! ( expander == null || ! expander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                		broadcastError(filename, null);
                    	return;
                    } else if ( pl == null ) {
                        Intent notify = new Intent();
                        notify.setAction("com.mivorio.dev661033.app964542.Radio257336" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notify.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent is whatever loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        notify.putExtra("com.mivorio.dev661033.app964542"+ ".PlaylistManager.extra.STATUS", status.name());
                        notify.putExtra("com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notify);
                    	return;
                    } else {
                        if (pl != null) {
                            Intent notify = new Intent();
                            notify.setAction("com.mivorio.dev661033.app964542.Radio257336" + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                            notify.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed or
                            // cancelled load keeps the previous playlist for EXPAND and SAVE.
                            currentPlaylist = pl;
                            notify.putExtra("com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.FILENAME", filename);
                            notify.putExtra("com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            broadcastManager.sendBroadcast(notify);
                        }
                    	return;
                    }
                } else {
                	// A missing or empty file name is reported as ERROR_LOADING without creating a
                	// loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                	return;
                }
	        } else if (("com.mivorio.dev661033.app964542.Radio257336" + ".PlaylistManager.action.EXPAND").equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on whatever playlist the last successful LOAD or
                // setCurrentPlaylist left here; if there is none, control drops to the
                // ERROR_EXPANDING at the end of this branch with no playlist id.
                Playlist pl = currentPlaylist;
                if ( pl != null ) {
                	String plId = pl.id;
                    // Each resource id must name a string array; an absent extra yields 0, which
                    // getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.FILENAME" );
                    // With no FILENAME extra, "".equals(null) is false, so the flag follows the
                    // boolean extra and savePlaylist later rejects the null name as ERROR_SAVING;
                    // only an empty string turns saving off here.
                    final boolean saveAfterExpanding =  ! "".equals( filename )
                    && intent.getBooleanExtra(
                            "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                    // The flag is checked once before any expansion work; a cancel that arrives
                    // during expand is caught through expander.isCancelled below.
                    if ( cancelled ) {
                    	pl = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, plId);
                        return;
                    } else if ( pl != null ) {
                    	Resources res = getResources();
                    	if ( res != null ) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = pl.author;
                                expander.category = pl.category;
                                expander.imageUrl = pl.imageUrl;
                                expander.copyright = pl.copyright;
                                pl = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                pl = null;
                            }
                        } else {
                        	pl = null;
                        }
                    } else {
                    	pl = null;
                    }
                    // pl may be non-null even though the expander was cancelled
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
        				broadcastError(null, plId);
                        return;
                    } else if ( pl != null ) {
                        // AudioService is told first, then currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED broadcast, and only after that does the optional save
                        // run, moving the status from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus( PlaylistStatus.EXPANDED );
                    	AudioService.onPlaylistExpanded(pl);
                        if (pl != null) {
                            Intent notify = new Intent();
                            notify.setAction("com.mivorio.dev661033.app964542.Radio257336" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notify.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            notify.putExtra("com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            broadcastManager.sendBroadcast(notify);
                        }
                        if ( saveAfterExpanding ) {
                        	savePlaylist(pl, filename);
                        }
                        return;
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
    					broadcastError(null, plId);
                        return;
                    }
	            }
                // Reached only when currentPlaylist was null at the start of EXPAND, so no
                // playlist id can be sent.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
                return;
            } else if (("com.mivorio.dev661033.app964542.Radio257336" + ".PlaylistManager.action.SAVE").equals(action)) {
	            // savePlaylist sets SAVING again and does all the checks; a null currentPlaylist
	            // or a missing file name ends as ERROR_SAVING.
	            setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev661033.app964542" + ".PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if (("com.mivorio.dev661033.app964542.Radio257336" + ".PlaylistManager.action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
    	}
    }


    /**
     *  Processes cancel commands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
		if ( intent != null ) {
            final String action = intent.getAction();
	        // onStartCommand runs on the main thread as each intent arrives, before IntentService
	        // queues it for the worker, so a cancel takes effect while an earlier LOAD or EXPAND
	        // is still running in onHandleIntent.
	        if (("com.mivorio.dev661033.app964542.Radio257336" + ".PlaylistManager.action.CANCEL").equals(action)) {
	        	cancelled = true;
	    		if ( loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if ( expander != null ) {
	    			expander.cancel();
	    		}
	        	// stopSelf ends the service, which runs onDestroy; the intent is still passed to
	        	// super.onStartCommand, and onHandleIntent does nothing for the CANCEL action.
	        	stopSelf();
	        }
		}
    	return super.onStartCommand(intent, flags, startId);
    }

}
