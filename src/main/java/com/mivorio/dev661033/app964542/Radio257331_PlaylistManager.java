/*
 * Runs playlist work (load, expand, save) one intent at a time on the IntentService worker thread,
 * choosing the step by action strings built from getActionPrefix(). Each step records its
 * PlaylistStatus in the volatile field and in private shared preferences under "STATUS", so other
 * components can poll it through getStatus without binding. Results go out as local broadcasts,
 * and a loaded or expanded playlist becomes the static current playlist that later EXPAND and SAVE
 * intents read. CANCEL is handled in onStartCommand, which runs on the main thread before the
 * intent is queued, so it can flag the loader and expander while another intent is still running.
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

public class Radio257331_PlaylistManager extends IntentService 
{
	/**
	 * Static, so it outlives each service instance; it is written by setCurrentPlaylist and by the
	 * loaded and expanded broadcasts, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
	 * volatile; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;	
	/**
	 * Kept in fields, not locals, so onStartCommand and onDestroy on the main thread can reach the
	 * task that the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;	
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev661033.app964542.Radio257331.PlaylistManager.";
	}
	
	static Intent createLoadIntent(final Context context, final String filename) 
	{
		final Intent intent = new Intent(
				Radio257331_PlaylistManager.getActionPrefix() + "action.LOAD",
				null, context, Radio257331_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
		// only when the limit is above zero.
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
		
		return;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so callers can ask without a
	 * reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Radio257331_PlaylistManager.getStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Radio257331_PlaylistManager.getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Radio257331_PlaylistManager.getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

/**
 * The derived preferences name matches the literal used in setStatus, so both read and write the
 * same file; PlaylistStatus.valueOf throws IllegalArgumentException if the stored string names no
 * constant.
 */
static PlaylistStatus getStatus(final ContextWrapper context)
{
	// With no stored "STATUS" key, the result stays UNKNOWN.
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The preferences file is named after the action prefix without its trailing dot
	final String PREFS_NAME = Radio257331_PlaylistManager.getActionPrefix().
			substring(0,	Radio257331_PlaylistManager.getActionPrefix().length() - 1);
	final SharedPreferences statusSettings = 
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	
	if (statusSettings != null) {		
		if (statusSettings.contains("STATUS")) {
			final String prefsStatus = statusSettings.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(prefsStatus);
		} 
	}
	
	return status;
}

	public Radio257331_PlaylistManager()
	{
		super("Radio257331_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Every broadcast method uses this manager, so intents can only be handled after onCreate
		// has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		return;
	}	
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// CANCEL is intercepted here because onHandleIntent would only see it after the running
		// intent finishes; the intent is still passed to super, and onHandleIntent then ignores
		// it.
		if (intent != null && 
				(Radio257331_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {

			cancelled = true;

			// Setting the loader state directly lets a load in progress see the cancellation and
			// lets onHandleIntent report CANCELLED_LOADING afterwards.
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}	

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone, so teardown does not cut off a write; only a load
		// or an expansion is cancelled here.
		if (status != PlaylistStatus.SAVING && 
				playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			
			if ((Radio257331_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
				// If the extra is missing, the default of 86400000 ms (24 hours) applies;
				// createLoadIntent always sets 0 instead.
				final long maxAge = intent.getLongExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				// A null or empty name fails at once with ERROR_LOADING and a broadcast carrying
				// no filename extra when the name is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after the synchronous load and overrides whatever
					// status loadPlaylist set, so a cancelled load reports CANCELLED_LOADING
					// rather than STALE or FRESH.
					if (cancelled || 
							((playlistLoader != null && playlistLoader.isCancelled()) || 
									(playlistExpander != null && playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
						return;
					}
					
					// A null playlist here means loadPlaylist already set NOT_FOUND, STALE or
					// ERROR_LOADING, and that status travels in the not-loaded broadcast.
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
				
				return;
			} else if ((Radio257331_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String filename = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the shared playlist, so a successful LOAD must come first;
				// without one the result is ERROR_EXPANDING.
				playlist = getCurrentPlaylist();
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The id is saved so that later error broadcasts can name the playlist.
				playlistId = playlist.id;
				
				// Each array id defaults to 0, so callers must supply all four; getStringArray
				// throws Resources.NotFoundException for an id with no array.
				filesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
				// Saving needs both the flag and a non-empty name; a missing name gives null,
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					
					if (resources != null) {
						// The expander is stored before expand runs so that a CANCEL arriving
						// mid-expansion can reach it; the metadata copied below carries over into
						// the built playlist.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);					
						
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.author = playlist.author;
							playlistExpander.link = playlist.link;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// The expander's cancel flag is tested before the result, so a cancelled run
				// reports CANCELLED_EXPANDING even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the new playlist before receivers do, and
					// broadcastPlaylistExpanded then makes it the current playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}					
				} else { 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				return;
			} else if ((Radio257331_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING when the playlist
				// or name is missing.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
				
				return;
			} else if ((Radio257331_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				
				// The cancellation itself was done in onStartCommand, so the queued CANCEL intent
				// has nothing left to do.
				return;
			}

			return;
		} 
		
		return;
	}

	private void setStatus(final PlaylistStatus status)
	{
		// The field is set first because the broadcast methods read it; commit writes
		// synchronously, so getStatus sees the new value as soon as this returns.
		this.status = status;

		final String PREFS_NAME = "com.mivorio.dev661033.app964542.Radio257331.PlaylistManager";
		final SharedPreferences statusSettings = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (statusSettings != null) {
			final SharedPreferences.Editor statusEditor = statusSettings.edit();
			
			if (statusEditor != null) {
				statusEditor.putString("STATUS", status.name());
				statusEditor.commit();
			}
		}
		
		return;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The loader wraps the playlist for writing and is kept in the field, where onDestroy
		// skips it while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, filename);
		} catch (final IOException e) {
			e.printStackTrace();			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);		
		broadcastPlaylistSaved(filename);
		
		return;
	}
	
	/**
	 * Returns a playlist only on the FRESH path; a cancelled, failed, stale, missing or unreadable
	 * file gives null with the matching status already set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxLoadAgeMillisecs)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		
		try {
			// The time is taken before load, so the age counts from the start of this call.
			final long currentTime = System.currentTimeMillis();
			// This local flag only means "return without a playlist" and does not touch the
			// cancelled field.
			boolean cancelled = false;
			
			playlistLoader.load(this, filename);
		
			// A cancelled loader sets no status here; onHandleIntent then sets CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				cancelled = true;
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				final long loadAge = currentTime - playlistLoader.timestamp;				
				
				// Example: with a limit of 86400000 and a timestamp 25 hours old, loadAge is
				// 90000000, which is over the limit, so the status becomes STALE; a timestamp in
				// the future gives a negative age and is stale too.
				if (maxLoadAgeMillisecs > 0 && 
					(loadAge < 0 || loadAge > maxLoadAgeMillisecs)) {
					cancelled = true;					
					setStatus(PlaylistStatus.STALE);
				}
			}
			
			if (cancelled) {
				return playlist;
			}
			
			playlist = playlistLoader.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
		} catch (final FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		
		intent.setAction(Radio257331_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		
		if (filename != null) {
			intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
		}
		
		broadcastManager.sendBroadcast(intent);
		
		return;
	}
	
	/**
	 * Callers set the failure status before calling this, because the STATUS extra copies the
	 * current field.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		
		intent.setAction(Radio257331_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
		
		return;
	}
	
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
	{
		final Intent intent = new Intent();
		
		intent.setAction(Radio257331_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		
		// The shared playlist is replaced before sending, so receivers calling getCurrentPlaylist
		// see the new one.
		setCurrentPlaylist(playlist);
		
		if (filename != null) {
			intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		}
		
		broadcastManager.sendBroadcast(intent);
		
		return;
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		final Intent intent = new Intent();
		
		intent.setAction(Radio257331_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		
		setCurrentPlaylist(playlist);
		
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		}
		
		broadcastManager.sendBroadcast(intent);
		
		return;
	}
	
	private void broadcastPlaylistNotLoaded(final String filename)
	{
		final Intent intent = new Intent();
		
		intent.setAction(Radio257331_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", filename);
		}
		
		broadcastManager.sendBroadcast(intent);
		
		return;
	}
	
}
