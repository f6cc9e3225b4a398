/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers send action intents that carry
 * extras. The load, expand and save paths all go through setStatus, which keeps the latest status
 * in a field and in private SharedPreferences, so static helpers such as isLoading can read it
 * from any context. The loaded or expanded playlist is kept in a static field shared with
 * getPlaylist and setPlaylist, and expand works on whatever that field holds. Cancel requests are
 * caught in onStartCommand, before they are queued, and they flag the running loader or expander.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev661033.app964542.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app964542.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257334_PlaylistManager extends IntentService {
	private static final String PFX
		= "com.mivorio.dev661033.app964542.Radio257334."
			+ "PlaylistManager."
		;

	private static final String EXTRA_PFX
		= "com.mivorio.dev661033.app964542."
			+ "PlaylistManager."
		;

	private static final String
		PLAYLIST_LOAD_ACTION
			= PFX + "action.LOAD",
		PLAYLIST_EXPAND_ACTION
			= PFX + "action.EXPAND",
		PLAYLIST_SAVE_ACTION
			= PFX + "action.SAVE",
		PLAYLIST_CANCEL_ACTION
			= PFX + "action.CANCEL"
		;

	private static final String
		BROADCAST_PFX = PFX + "broadcast.",
		PLAYLIST_LOADED_BROADCAST
			= BROADCAST_PFX + "PLAYLIST_LOADED",
		PLAYLIST_NOT_LOADED_BROADCAST
			= BROADCAST_PFX + "PLAYLIST_NOT_LOADED",
		PLAYLIST_SAVED_BROADCAST
			= BROADCAST_PFX + "PLAYLIST_SAVED",
		PLAYLIST_EXPANDED_BROADCAST
			= BROADCAST_PFX + "PLAYLIST_EXPANDED",
		PLAYLIST_ERROR_BROADCAST
			= BROADCAST_PFX + "ERROR"
		;

	private static final String EXTRA_FILENAME
		= EXTRA_PFX + "extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS
			= EXTRA_PFX + "extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID
			= EXTRA_PFX + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID
			= EXTRA_PFX + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID
			= EXTRA_PFX + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID
			= EXTRA_PFX + "extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING
			= EXTRA_PFX + "extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS
			= EXTRA_PFX + "extra.STATUS",
		EXTRA_PLAYLIST_ID
			= EXTRA_PFX + "extra.PLAYLIST_ID";
	
	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty. Load and expand replace it, and save reads it.
	 */
	private static Playlist sharedPlaylist = null;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistLoader               loader;
	private volatile PlaylistExpander             expander;
	/**
	 * Set by a cancel intent in onStartCommand and checked by the load and expand branches of
	 * onHandleIntent.
	 */
	private volatile boolean                      cancelled;
	/**
	 * Mirrors the last value setStatus wrote to preferences. broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus               status
		= PlaylistStatus.UNKNOWN;

	public Radio257334_PlaylistManager() {
		super("Radio257334_PlaylistManager");
	}

	static Intent createLoadIntent(
		Context context
		,String		filename
	) {
		// A max age of 0 makes loadPlaylist skip the age check, so a saved playlist loads however
		// old it is. Without this extra, onHandleIntent would use its one-day default.
		Intent    intent    = new Intent(PLAYLIST_LOAD_ACTION
		                                  ,null, context
		                                  ,Radio257334_PlaylistManager.class
		                                  );
		intent    .putExtra(EXTRA_FILENAME, filename);
		intent    .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null if the file is missing, unreadable or too old, or if the loader fails or ends up
	 * cancelled. All but the cancel also set a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader();
		Playlist pl = null;

		if (loader != null) {
			try {
				// Taken before loading so the age is measured from when the request began.
				// Example: a loader.timestamp 1,000 ms before loadTime with maxAgeMillis 500 gives
				// playlistAge 1,000 > 500, so the status is STALE and the result is null.
				final long loadTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled()
					&& !loader.hasFailed()
				) {
					final long playlistAge = loadTime
												- loader.timestamp;

					// A positive max age rejects playlists older than it (or dated in the future)
					if (maxAgeMillis > 0) {
						if (playlistAge < 0
							|| playlistAge > maxAgeMillis
						) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					pl = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(pl);
				} else if (loader.hasFailed()) {
					// A cancelled loader sets no status here; onHandleIntent detects the cancel
					// and sets CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}
	
	/**
	 * Reads what setStatus wrote, from the preferences file named after PFX without its trailing
	 * dot. A missing key gives UNKNOWN, and valueOf throws on a stored name that is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs
			= context.getSharedPreferences(PFX.substring(0, PFX.length() - 1), Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status
					= PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return PFX;
	}
	
	static void setPlaylist(Playlist pl) {
		sharedPlaylist = pl;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast. An IOException from the loader ends the same way.
	 */
	private void savePlaylist(
		Playlist pl
		,String  filename
	) {
		if (pl != null
			&& filename != null
			&& !"".equals(filename)
		) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(pl);
			
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent
					.setAction(PLAYLIST_SAVED_BROADCAST)
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs
			= getSharedPreferences(PFX.substring(0, PFX.length() - 1), Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {			
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set the status first, because the broadcast carries the current status name.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent
			.setAction(PLAYLIST_ERROR_BROADCAST)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA_STATUS, status.name());
				
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(
		ContextWrapper context
	) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(
		ContextWrapper	context
	) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here, and isSaving treats it as saving too.
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(
		ContextWrapper	context
	) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager
			= android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left to finish. Otherwise a running or pending load is
		// marked cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
				&& (loader.isRunning()
					|| loader.isPending())
			) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null
			&& (expander.isPending()
				|| expander.isRunning())
		) {
			expander.cancel();
		}			
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename
					= intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. createLoadIntent
				// overrides it with 0.
				final long maxAgeMillis
					= intent
						.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename == null
					|| "".equals(filename)
				) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				} else {
					Playlist pl
						= loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if loadPlaylist returned a playlist.
					if (cancelled
						|| (loader != null
							&& loader.isCancelled())
						|| (expander != null
							&& expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					} else if (pl == null) {
						// The status here is whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast
							.setAction(PLAYLIST_NOT_LOADED_BROADCAST)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(EXTRA_STATUS, status.name())
							;

						broadcast.putExtra(EXTRA_FILENAME, filename);
														   
						broadcastManager.sendBroadcast(broadcast);
					} else if (pl != null) {
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast
								.setAction(PLAYLIST_LOADED_BROADCAST)
								.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is set before the broadcast, so receivers that
							// call getPlaylist see the new one.
							sharedPlaylist = pl;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (PLAYLIST_EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion uses the playlist most recently loaded, expanded or passed to
				// setPlaylist. If there is none, the status is ERROR_EXPANDING and the error
				// broadcast carries no id.
				final Playlist pl = sharedPlaylist;
				Playlist       expandedPlaylist = null;
				String         expandedPlaylistId
					= pl == null ? null : pl.id;
			
				if (pl != null) {
					// Each resource ID is 0 when its extra is absent.
					final int
						filesResId
							= intent.getIntExtra(EXTRA_FILES_RES_ID, 0)
					    ,titlesResId
						   	= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)
					    ,descriptionsResId
							= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)
					    ,trackTypesResId
							= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)
					;
					final String filename
						= intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename. A null filename still passes
					// this test and is rejected inside savePlaylist.
					final boolean
					    save
							= !"".equals(filename) && 
									intent
										.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING, false)
					;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else {
						if (pl != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new PlaylistExpander(pl.id, pl.folder);
								if (expander != null) {
									String[] files        = resources.getStringArray(filesResId);
									String[] titles       = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes   = resources.getStringArray(trackTypesResId);

									// The expander starts from the playlist's current tracks, and
									// the resource arrays are then passed to expand.
									expander.files        = pl.files;
									expander.titles       = pl.titles;
									expander.descriptions = pl.descriptions;
									expander.trackTypes   = pl.trackTypes;
									
									// Merge the resource-defined tracks into the playlist
									expandedPlaylist
										= expander
											.expand(
												files
												,titles
									    	   	,descriptions
									    	   	,trackTypes
									    	   	)
											.build();
								}
							}
						}
					}
					
					// A cancel during expansion wins over any result, so the expanded playlist is
					// neither shared nor saved.
					if (expander != null
						&& expander.isCancelled()
					) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
						return;
					}
					
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast
								.setAction(PLAYLIST_EXPANDED_BROADCAST)
								.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaces the shared playlist before broadcasting, so receivers read
							// the expanded version.
							sharedPlaylist = expandedPlaylist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
						
						if (save) {
							// The save runs inside the same worker call, so its SAVING, SAVED or
							// ERROR_SAVING status replaces EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (PLAYLIST_SAVE_ACTION.equals(action)) {
				// Saves the shared playlist; if there is none, savePlaylist sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						sharedPlaylist
						,intent.getStringExtra(EXTRA_FILENAME)
						);
			} else if (PLAYLIST_CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
	    // onStartCommand runs on the main thread, so a cancel reaches the running job at once
	    // instead of waiting behind it in the IntentService queue. The intent still goes to super
	    // and is queued, where onHandleIntent ignores it.
	    if (intent != null) {
	    	final String action = intent.getAction(); 
	    	
	    	if (PLAYLIST_CANCEL_ACTION.equals(action)) {
	    		cancelled = true;
	    		if (loader != null)
	    			loader.state = PlaylistLoader.LoaderState.CANCELLED;

	    		if (expander != null)
	    			expander.cancel();

	    		stopSelf();
	    	}
	    }
	    
		return super.onStartCommand(intent, flags, startId);
	}
}
