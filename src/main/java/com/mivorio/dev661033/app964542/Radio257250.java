/*
 * Shows a radio playlist screen that builds or loads a playlist, lists it in a RecyclerView and
 * drives a bound AudioService through start-service intents, while a control bar of play, pause,
 * stop, title and current time mirrors what the service reports. onStart binds the service and
 * registers local broadcast receivers, and onStop unbinds and unregisters them, so service-driven
 * UI updates arrive only between those two calls. Loading and expanding the playlist run in a
 * separate playlist manager service. The manager hands results back through a static
 * current-playlist slot plus broadcasts, which PlaylistManagerReceiver turns into
 * syncServicePlaylist and refreshPlaylistView calls. Row context menus lead to sound setting
 * behind write-settings and storage permission steps, to sharing, to cache downloads, and to a
 * track info dialog filled by background metadata tasks.
 */
package com.mivorio.dev661033.app964542;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control bar buttons and as the adapter's item-click and
 * context-menu listener, so the adapter routes row taps to onItemClick and long-press menus to
 * onCreateItemContextMenu.
 */
public class Radio257250 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Parent Activity Helper
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	private static boolean enabled = true;
	
	/**
	 * Component instances.
	 */
    int appNameResId = -1;
	/**
	 * pendingPermissionType and pendingPermissionSource hold the sound type (1 ringtone, 2
	 * notification, 3 alarm) and the playlist position of a request while a permission dialog or
	 * the settings screen is open. A value of -1 in either means nothing is pending, and each
	 * outcome path sets both back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionSource = -1;
	private PlayerType playerType = PlayerType.STREAM;
	
	private String statusText;
	private Toast toast = null;
	private int toolbarColor;
	private int toolbarTextColor = 0xDFFFFFFF; // Default control color until a toolbar color is applied
	private int toolbarTintColor = 0xDFFFFFFF;
	/**
	 * audioServiceBound is set when the connection callback arrives, audioServiceBinding as soon
	 * as bindService is requested; onStart checks both so a bind still in flight is not requested
	 * twice, and onStop clears both after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioCacheBound;
	private boolean audioServiceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Media playback services and state.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheLoader pendingRequest;
    /**
     * Flipped on each blink tick so timeCurrentView alternates between visible and invisible while
     * playback is paused.
     */
    private boolean timerToggle = false;
    /**
     * Created with the activity on the main thread, so runnables posted from metadata task
     * callbacks in showTrackInfo run their dialog changes there.
     */
    private final Handler handler = new Handler();
    /**
     * Filled in onCreate from the default display's rotation; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Polls the service position once a second while it plays: each run writes the seek bar and
     * time text, then reposts itself only if isPlaying is still true, so the loop ends by itself
     * on pause or stop. Without a seek bar it posts on timeCurrentView instead.
     * refreshPlaybackState is what starts the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
    	@Override
        public void run() 
        {
	        if (audioService != null)
	        {
	        	if (seekBar != null) {
	        		int seekPosition = audioService.getPosition();
		        	// -1 is treated as no position, so the time text falls back to 0:00 instead of
		        	// formatting it.
		        	if (seekPosition != -1) {
		        		seekBar.setProgress(seekPosition);
		        		setTimeText(TimeFormatter.format(seekPosition));
		        	}
		        	else {
		        		seekBar.setProgress(seekPosition);
		        		setTimeText("0:00");
		        	}
		        	// redraw later to update the progress
		        	if (audioService.isPlaying())
		        		seekBar.postDelayed(progressUpdater, 1000);
	        	}
	        	else {
		        	int seekPosition = audioService.getPosition();
		        	if (seekPosition != -1) {
		        		setTimeText(TimeFormatter.format(seekPosition));
		        	}
			        else 
		        		setTimeText("0:00");
		        	if (audioService.isPlaying())
		        		timeCurrentView.postDelayed(progressUpdater, 1000);
	        	}
	        }
        }
    };

    /**
     * Broadcast receiver for audio service events.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Mirrors audio service broadcasts in the control bar and list; registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles audio service events.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events are dropped unless the service is playing this activity's playlist, so
            // playback started from another screen never changes these controls;
            // isPlayingThisPlaylist is also false while the service is not bound.
            if (!isPlayingThisPlaylist())
            	return;

        	if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
        		String stateText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
        		// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
        		// constant and NullPointerException when the STATE extra is missing, so the
        		// service has to send the enum name.
        		AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
        		switch (newState) {
        		// Preparing shows the pause button, stops the blink left from an earlier pause,
        		// forces the time view visible in case the blink left it hidden, and resets the
        		// position display to 0:00.
        		case Preparing:
    	        	// check that the service is bound, sometimes it isn't
    	        	if (audioService != null)
    	        		setTrackTitle(audioService.getNowPlayingText());
    	        	updatePlayPauseButtons(true);
    	        	if (blinkRunnable != null && timeCurrentView != null) {
		            	blinkRunnable.stop();
    	        		timeCurrentView.setVisibility(View.VISIBLE);
    	        	}
    	        	if (seekBar != null) {
	        			seekBar.setProgress(0);    	        		
    	        	}
    	        	setTimeText("0:00");
        			break;
        		case Stopped:
    	        	// seekBar is nulled in onStop, so it is looked up again here before being
    	        	// reset.
    	        	if (seekBar == null) {
        	        	seekBar = (SeekBar)findViewById(R.id.seekbar);    	        		
    	        	}
    	        	if (seekBar != null) {
    	        		seekBar.setProgress(0);
    	        	}
    	        	setTimeText("0:00");

    	        	updatePlayPauseButtons(false);
    	        	
    	        	if (blinkRunnable != null && timeCurrentView != null) {
		            	blinkRunnable.stop();
    	        		timeCurrentView.setVisibility(View.VISIBLE);
    	        	}
    	        	
    	        	// The title is blanked on stop unless it already shows the no-track text, so
    	        	// that placeholder survives a stop.
    	        	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    	        		setTrackTitle("");
    	        	}
        			break;
        		case Playing:
 	        	  	// Playing goes through refreshPlaybackState, which also restarts the
 	        	  	// once-a-second progressUpdater loop.
 	        	  	refreshPlaybackState();
                	updatePlayPauseButtons(true);
                	if (blinkRunnable != null && timeCurrentView != null) {
    	            	blinkRunnable.stop();
        	        	timeCurrentView.setVisibility(View.VISIBLE);
    	        	}
        			break;
        		case Paused:
    	        	updatePlayPauseButtons(false);
    	        	// Paused starts the blink so the frozen time flashes; Preparing, Stopped and
    	        	// Playing stop it and make the view visible again.
    	        	if (blinkRunnable != null)
                    	blinkRunnable.start();
        			break;
        		default:
        			break;
        		}
        		
				// Every state change redraws all rows so each row can reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            } 
        	else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
        		// The position comes from the SEEK_POSITION extra, 0 when absent, and the time
        		// text is formatted whether or not a seek bar exists.
        		if (seekBar != null) {
	        		int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(seekPosition);
	        		setTimeText(TimeFormatter.format(seekPosition));
        		}
        		else {
        			int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
        			setTimeText(TimeFormatter.format(seekPosition));
        		}
            } 
        	else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. A non-empty text is blanked
                // while the service is stopped unless the title currently shows the no-track text,
                // matching the rule in the Stopped case.
                if (text == null || text.length() == 0) {
                	text = getString(R.string.no_track);
                }
                else {
                	// check that the service is bound, sometimes it isn't
                	if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            				text = "";
                		}
                	}
                }
				setTrackTitle(text);
        	}
        	else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
        		// Not used at present
        	}
        	else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
        		// An error broadcast replaces the title with its message; a missing message leaves
        		// the title unchanged.
        		String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (text != null) {
                	setTrackTitle(text);
                }
        	}
        }
    }

	/**
	 * Blinking "current time" view support.
	 */
    private TextView timeCurrentView;
    /**
     * Each run toggles timeCurrentView's visibility through timerToggle. Callers that stop the
     * timer then set the view visible themselves, because a stop can land in the invisible phase.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
    	@Override
    	public void run() {
    		if (timeCurrentView != null) {
	    		if (timerToggle)
	    			timeCurrentView.setVisibility(View.VISIBLE);
	    		else
	    			timeCurrentView.setVisibility(View.INVISIBLE);
	    		
	    		timerToggle = !timerToggle;
    		}
    	}
    });

    /**
	 * Cache Service Broadcast receiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache events.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
       }
    }
	
	/**
	 * Task to synchronize the Audio Cache file list with the playlist.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * AsyncTask to run the cache synchronization task in the background.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The activity whose playlist and bound services the task reads; it has to be set before
		 * execute, since doInBackground dereferences it without a check.
		 */
		Radio257250 activity;
		@Override
		protected Boolean doInBackground(Void... params) {
			// result becomes true whenever a cache entry's flag or status is written, and
			// onPostExecute then redraws the list; it stays false when nothing changed or when
			// there is no playlist or no cache service.
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isDownloadEnabled();
				// With the audio service bound, the loop also reconciles each track's play state
				// with what the service is doing; the else branch below only checks cache files.
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, the current track is AudioItem.empty(),
					// and the playingThisPlaylist checks below keep any match with it from
					// counting.
					AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop also stops early once the task is cancelled, which onStop does.
					for (int i=0; i<trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean currentTrackIsThisTrack = audioItem.isSameAs(currentTrack);
							// Only entries the cache service reports as downloaded are checked
							// against the file system.
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// Validate flag cache file exists
								if (cacheItem.cached) {
									// When caching is disabled, cacheFileExists is forced to
									// false, so every flagged entry has its flag cleared; with
									// caching on, only entries whose file is gone lose it.
									boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
									if (!cacheFileExists) {
										activity.audioCacheService.setFlag(url, false);
										result = true;
									}
								}
								// Validate downloaded file still exists
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry that is not yet flagged gets the flag if
									// its file exists, or drops back to NONE if not; either way
									// the list is redrawn.
									boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
									if (cacheFileExists) {
										activity.audioCacheService.setFlag(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								
								// Download if in Auto mode
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, queued items start downloading unless
								// they are live streams or not downloadable.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								        activity.audioCacheService.download(audioItem.uri);
								}
	
								// a track that is no longer current can't still be playing
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == 
										CacheItem.CacheState.STREAMING) && !(playingThisPlaylist && currentTrackIsThisTrack)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// update current playing track's cache status
							if (playingThisPlaylist && currentTrackIsThisTrack) {
								// check if we're playing, streaming, paused, or none of the 3
								if (activity.audioService.isPlaying()) {
									// While playing, isStreaming picks STREAMING or PLAYING; a
									// current track that is neither playing nor paused keeps its
									// stored state. This block runs even for items the cache
									// service does not list as downloaded.
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									result = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file checks run and play states are
					// left untouched.
					int trackCount = activity.playlist.size();
					for (int i=0; i<trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String sourceFile = audioItem.uri;
							if (activity.audioCacheService.isDownloaded(sourceFile)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourceFile);
	
								if (cacheItem.cached) {
									boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
									if (!cacheFileExists) {
										activity.audioCacheService.setFlag(sourceFile, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
									if (cacheFileExists) {
										activity.audioCacheService.setFlag(sourceFile, true);
									}
									else {
										activity.audioCacheService.setStatus(sourceFile, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(result);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Skips the redraw if the task was cancelled, nothing changed or the list view is
			// gone.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Checks on disk the path the cache service resolves for fileName; false when the service is
	 * unbound or the name is null or empty, so while unbound every cached file counts as missing.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
	}

	// Playlist manager support
	private boolean playlistExpandable;
    /**
     * Broadcast receiver for playlist manager events.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The loaded or expanded playlist is not carried in the intent; it is read from
     * Radio257250_PlaylistManager.getCurrentPlaylist, so the broadcast only signals that the
     * static slot is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager events.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        	if ("com.mivorio.dev661033.app964542.Radio257250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// forcePlay is computed before playlist is replaced: it is true when the service
        		// has no playlist or holds one that is the same as the old playlist, so the new
        		// one should take its place in the service.
        		boolean forcePlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        		// Repeat is reset to OFF and shuffle comes from the saved PLAYLIST_MODE
        		// preference, overriding whatever modes the loaded file carried.
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        		
        		Playlist newPlaylist = Radio257250_PlaylistManager.getCurrentPlaylist();
        		if (newPlaylist != null) {
        			playlist = newPlaylist;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			// syncServicePlaylist moves the service's current index onto the new playlist
        			// before refreshPlaylistView shows it and possibly starts auto play.
        			syncServicePlaylist(playlist);
        			
    				refreshPlaylistView();
        			// Playlist loaded, save it so it doesn't need to be loaded again later
        			savePlaylist();
        			
                	if (forcePlay) {
                    	audioService.setPlaylist(playlist);
            			audioService.playerType = 3;
                	}
        			refreshPlaybackState();
        			
                	// A playlist restored while the service is paused on it restarts the time
                	// blink, the same as a Paused broadcast does.
                	if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    	if (blinkRunnable != null)
                        	blinkRunnable.start();
                	}
        		}
        	}
        	else if ("com.mivorio.dev661033.app964542.Radio257250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// Playlist wasn't found, expand it
        		expandPlaylist();
        	}
        	else if ("com.mivorio.dev661033.app964542.Radio257250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
           		// Same hand-off as PLAYLIST_LOADED, except nothing is saved here because
           		// expandPlaylist asks the manager to save after expanding, and the refresh
           		// progress is hidden at the end even when no playlist came back.
           		boolean forcePlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        		
        		Playlist newPlaylist = Radio257250_PlaylistManager.getCurrentPlaylist();
        		if (newPlaylist != null) {
        			playlist = newPlaylist;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			syncServicePlaylist(playlist);
            		refreshPlaylistView();
            		
                	if (forcePlay) {
                    	audioService.setPlaylist(playlist);
            			audioService.playerType = 3;
                	}
        		}
        		hideRefreshAction();
        	}
        	else if ("com.mivorio.dev661033.app964542.Radio257250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        		// nothing to do
        	}
        	else if ("com.mivorio.dev661033.app964542.Radio257250.PlaylistManager.broadcast.ERROR".equals(action)) {
        		// STATUS holds a PlaylistStatus name, and valueOf throws on any other string. Only
        		// ERROR_EXPANDING has an effect, hiding the refresh progress that expandPlaylist
        		// showed.
        		String statusName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
        		if (statusName != null) {
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	        		switch (status) {
	        		case ERROR_EXPANDING:
	        			hideRefreshAction();
	        			break;
	        		case ERROR_LOADING:
	        			break;
	        		case ERROR_SAVING:
	        			break;
	        		default:
	        			break;
	        		}
        		}
        	}
        }
    }

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens while the service is unbound or newPlaylist is null.
		if (audioService != null && newPlaylist != null) {
        	Playlist servicePlaylist = audioService.getPlaylist();
			// A service with no playlist simply takes the new one below.
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// The index carry-over runs only when the service playlist does not match the
				// activity's playlist field but is the same as newPlaylist; if it is not the same,
				// the method returns early and the service keeps its own playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's index is trusted only when it points at the item the service
					// is actually playing; otherwise that item is searched in newPlaylist, first
					// by indexOf and then by URI, giving -1 when it is absent or nothing is
					// current.
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							serviceTrackIndex = newPlaylist.indexOf(serviceTrack);
							if (serviceTrackIndex == -1)
								serviceTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
						}
						else
							serviceTrackIndex = -1;
					}
					// An index of -1 or one out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(serviceTrackIndex))
						newPlaylist.setCurrentIndex(serviceTrackIndex);
				}
				// The new playlist takes the service's playback state, so savePlaybackPosition and
				// other readers of playbackState see what the service is doing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Helper functions for MSC control bar.
	 */
	private SeekBar seekBar;
    /**
     * trackTitleView is cached by setTrackTitle and nulled by onStop and playTrack;
     * refreshPlaybackState rewrites the title from the service only while it is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
	 * Track Info Support
	 */
    private View trackInfoView;
    /**
     * Track info dialog state is kept in fields so onSaveInstanceState can store it, onCreate can
     * restore it, and onPrepareDialog can refill the dialog from it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set from the context menu until showTrackInfo or a
     * cancel clears it. A saved non-null value makes onCreate treat track info as pending.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream URL before fetching its info; when they are equal the lookup is
     * skipped and empty info is shown.
     */
    volatile String lastBadUrl;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. When saved as true, onCreate
     * reloads the playlist with no age limit and onPrepareDialog fills the dialog fields.
     */
    boolean showingTrackInfo;

    /**
     * Service connection for playlist player service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on each bind. After taking the service from the binder it refreshes the controls,
        // then aligns playlists: if the service holds the same playlist, the activity adopts the
        // service's instance and the adapter follows it, so both share index and state. If the
        // service has none or an empty one, it gets this playlist instead.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            audioServiceBound = true;
            
            refreshPlaybackState();
            
        	if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            	if (blinkRunnable != null)
                	blinkRunnable.start();
        	}

        	if (playlist != null) {
        		if (audioService != null) {
		        	Playlist servicePlaylist = audioService.getPlaylist();
		        	if (servicePlaylist != null && servicePlaylist.size() != 0) {
	        			// Attempt to re-sync the current position
	        			if (playlist.isSameAs(servicePlaylist)) {
		        			playlist = servicePlaylist;
		        			audioService.playerType = 3;
		        			audioService.setAutoPlay(false);
		        			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
	        			}
		        	}
		        	else {
	        			audioService.setPlaylist(playlist);
	        			audioService.playerType = 3;
	        			audioService.setAutoPlay(false);
		        	}
					// Auto play is allowed only when the service is stopped, or paused on another
					// playlist; && binds tighter than ||, so a stopped service always qualifies.
					// Either request is consumed here, so it fires at most once.
					boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
					if (autoPlayTrackIndex >= 0) {
						if (canAutoPlay)
							playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						if (canAutoPlay)
							playTrack(0);
						autoPlayPending = false;
					}
        		}
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * Service connection for audio cache service.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            audioCacheBound = true;
            
        	audioCacheService.switchCache("audio_cache.dat");
        	audioCacheService.prefetchCache("Radio257250_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            pendingRequest = null;
        }
    };

	/**
	 * Set as Sound support
	 */
	private boolean canWriteSettings() {
		// Below API 23 (M) the write-settings permission is granted at install, so true is
		// returned; from M on Settings.System.canWrite reports whether the user allowed it.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Asks in a confirm dialog before sending the user to the system write-settings screen for
	 * this package. The result returns to onActivityResult under request code 50, which resumes
	 * through setAsSoundWithPermission with the saved type and position.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		// Save current pending operation for after user returns from ACTION_MANAGE_WRITE_SETTINGS 
		pendingPermissionType = type;
		pendingPermissionSource = position;

    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    // OK and Cancel share this listener, so only BUTTON_POSITIVE opens the settings
			    // screen.
			    switch (which) {
			    case DialogInterface.BUTTON_POSITIVE:
		            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));

		            startActivityForResult(intent, 50);
					break;
			    default:
			    	// reset pending operation info if the user declines the dialog
					pendingPermissionType = -1;
					pendingPermissionSource = -1;
			    	break;
			    }
			}
    	};
    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// reset pending operation info if the user declines the dialog
				pendingPermissionType = -1;
				pendingPermissionSource = -1;
			}
    	};
    	showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * Second step after write settings, which needs WRITE_EXTERNAL_STORAGE. Without it, a
	 * rationale dialog is shown or the permission is requested directly, with type (1, 2 or 3) as
	 * request code so onRequestPermissionsResult knows which sound to set. With it, the sound is
	 * applied at once and the pending state cleared.
	 */
	private void setAsSoundWithPermission(int type, int position) {
		// Save current pending operation for after the permission request returns
		pendingPermissionType = type;
		pendingPermissionSource = position;

		// Check if we have write permission
        int writeStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        		
		if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after the user denied once without
            // choosing not to be asked again, so the explanation dialog comes first in that case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		    		@Override
					public void onClick(DialogInterface dialog, int which) {
					    switch (which) {
					    case DialogInterface.BUTTON_POSITIVE:
			            	 // Request write permission
			                ActivityCompat.requestPermissions(Radio257250.this,
			                		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                		pendingPermissionType);
							break;
					    default:
							// reset pending operation info if the user declines the dialog
							pendingPermissionType = -1;
							pendingPermissionSource = -1;
					    	break;
					    }
					}
            	};
            	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// reset pending operation info if the user declines the dialog
						pendingPermissionType = -1;
						pendingPermissionSource = -1;
					}
            	};
            	showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);                
			} 
            else {
		         // Request write permission
		        ActivityCompat.requestPermissions(this, new String[]{
		        		Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
    		}
    		// Returns with the pending fields still set; onRequestPermissionsResult reads
    		// pendingPermissionSource and then resets both.
    		return;
    	}

        // Write permission granted, go ahead and call pending method
        switch (type) {
        // Type 1 maps to ringtone, 2 to notification and 3 to alarm, the same mapping the context
        // menu groups and permission request codes use.
        case 1:
        	applyRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
			break;
        case 2:
        	applyRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
        case 3:
        	applyRingtoneType(position, RingtoneManager.TYPE_ALARM);
			break;
        default:
        	break;
        }
        // reset pending operation info
		pendingPermissionType = -1;
		pendingPermissionSource = -1;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The result code is not used; canWriteSettings is checked again to learn whether the user
    	// granted access. If so, the saved type and position continue into the storage permission
    	// step.
    	if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionSource != -1) {
					setAsSoundWithPermission(pendingPermissionType, pendingPermissionSource);
				}
			}
			else {
				// reset pending operation info since the user didn't grant the setting
				pendingPermissionType = -1;
				pendingPermissionSource = -1;
			}
		}
    	
		super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Request codes 1 to 3 are the sound types sent by setAsSoundWithPermission; an empty
    	// grantResults, as after a cancelled request, counts as denied. Other codes go to the
    	// superclass, and pending state is reset in every case.
    	switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Write permission granted, go ahead and call pending method
            	applyRingtoneType(pendingPermissionSource, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	applyRingtoneType(pendingPermissionSource, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	applyRingtoneType(pendingPermissionSource, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
    	}
        // reset pending operation info
		pendingPermissionType = -1;
		pendingPermissionSource = -1;
    }

	/**
	 * Playlist data and state 
	 */
	private Playlist playlist;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 for none. It and autoPlayPending are
     * consumed by whichever first runs with both playlist and bound service: onServiceConnected or
     * refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;
	/**
	 * True on a fresh launch not coming from a notification; requests that track 0 auto play when
	 * no explicit index was given.
	 */
	private boolean autoPlayPending;
    private boolean retainingInstance;

	/**
	 * Life cycle handlers 
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio257250_activity_title);

		// The control bar is inflated from the stub using radio_controls; if inflation returns
		// null the stub is hidden.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID, the inflated controls keep the ids from their own layout,
			// which the lookups below rely on.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

        // The layout has to contain R.id.recycler, since the following calls use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameRes(this);
		// trackInfoPending is true when the info dialog was showing or a lookup was running at
		// save time; either forces an immediate playlist load below.
		boolean trackInfoPending = false;
        
        // Restoring statusText writes the title right away; progressPendingStart, refreshNeeded
        // and playlistExpandable bring back the refresh action state before onCreateOptionsMenu
        // runs.
        if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
	    		setTrackTitle(statusText);
			}

			progressPendingStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent launchingIntent = getIntent();
		boolean invokedFromNotification = false;
		if (launchingIntent != null) {
			// On recreation the launch extra is ignored, so a rotation cannot restart auto play.
			autoPlayTrackIndex = savedInstanceState == null ? launchingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            invokedFromNotification = launchingIntent.getBooleanExtra("fromNotification", false);
        }
		autoPlayPending = savedInstanceState == null && !invokedFromNotification;
		
		// Manage the Track List
		if (!Radio257250_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is loaded from its saved JSON by the manager service and
			// arrives through PLAYLIST_LOADED; otherwise it is built right here from the resource
			// arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257250_track_types, R.array.Radio257250_track_files);
			if (playlistExpandable) {
				// refreshNeeded keeps the refresh menu item. The load below allows a saved file up
				// to 86400000 ms old (24 × 60 × 60 × 1000, one day), or 0 while track info is
				// involved.
				refreshNeeded = true;
				// Load saved Playlist file; reload right away while track info is showing or pending
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// The expander gets the same path, modes and class-name id as the template built
				// in expandPlaylist.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.path = "Radio257250/radio_playlist_964542_661033_257250";
				Playlist.PlaylistExpander trackBuilder = playlistBuilder.withResources(this, R.array.Radio257250_track_files, 
						R.array.Radio257250_track_titles, R.array.Radio257250_track_descriptions, 
						R.array.Radio257250_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// Reached when the manager is already loading or expanding: no new request is sent and
			// the playlist arrives by broadcast. Expandability is recomputed only on a fresh
			// start; after recreation the restored flags stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257250_track_types, R.array.Radio257250_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio257250_PlaylistManager.isExpanding(this)) {
				showRefreshAction();				
			}
		}
		
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// Apply default theme-based colors to the controls
		applyToolbarColor(-1);
    }
    
	@Override
    protected void setContentView() {
	     setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the first fully visible row and the player state each time the activity leaves
		// the foreground; refreshPlaylistView scrolls back to that row.
		savePlaybackPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running metadata lookup and drops the pending item before teardown; the audio
		// service was already unbound in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from stop, an expandable playlist is refreshed: a manager status of EXPANDED
		// starts a new expand, SAVED reloads the file with the one-day age limit, and any other
		// status leaves the playlist alone.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257250_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Binding is skipped while already bound or while a bind is pending. The intent carries
		// the START action and player type 3, and BIND_AUTO_CREATE creates the service if it is
		// not running.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			
		    // start and bind the service if not running
            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null,
    					this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while null, and onStop unregisters and
		// nulls it, so start and stop cycles never register one twice.
		if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        	broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	        	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257250.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev661033.app964542.Radio257250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev661033.app964542.Radio257250.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev661033.app964542.Radio257250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev661033.app964542.Radio257250.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
	        	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Catches up with playback changes made while the receivers were not registered.
		refreshPlaybackState();
	}

	/**
	 * Receive Ringtone Service Broadcasts
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Handles ringtone service events.
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} 
			else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
    @Override
    protected void onStop() {
        super.onStop();
		// only save if the manager isn't busy with the playlist
		if (playlistExpandable && !Radio257250_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Stopping cancels cache sync, unbinds the service and unregisters every receiver, so no
		// service callbacks reach the UI until onStart runs again.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        
        if (audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        
        // Nulling the cached views makes the next setTrackTitle and Stopped broadcast look them up
        // again, and lets refreshPlaybackState rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        
        // Collapses the refresh action view and clears progressPendingStart.
        hideRefreshAction();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only when non-null; onCreate reads a missing key as null.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; otherwise no offset is
		// written and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			// save scroll Y for use after recreate
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPendingStart);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Handles creating context menus.
     * @param menu The context menu being built
     * @param position The index of the list view element that was selected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
    	// Each item id is the playlist position and each group id selects the action, which
    	// onContextItemSelected decodes. Track info needs a non-null item, the ringtone entry also
    	// needs telephony, and an invalid position adds nothing.
    	if (playlist != null && playlist.isValidIndex(position)) {
    		AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
		    	menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
    		if (ringtoneEnabled && hasTelephony())
    			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    		
    		if (notificationSoundEnabled) {
    			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (alarmSoundEnabled) {
    			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (shareEnabled) {
    			menu.add(4, position, 0, R.string.audio_context_menu_share);
    		}
    	}
	}

    /**
     * Handles context menu item selection.
     * @param item The MenuItem that was selected.
     */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set when the menu was built; groups 6 and 1 to 4
		// come from onCreateItemContextMenu, and 11 to 19 are handled here too.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case 6:
				// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Sound groups 1 to 3 pass write settings first and then storage permission, each step
			// saving type and position so the request resumes after the system screen or dialog
			// returns.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							String sampleText = buildNowPlayingText(audioItem);
							if (sampleText.length() == 0)
								sampleText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sampleText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A PLAY intent for the service is wrapped in a PendingIntent, together
                        // with a PendingIntent for a playlist load, and handed to the cache
                        // service so playback starts once the download is done. IdGenerator.next
                        // gives each PendingIntent its own request code so it is not merged with
                        // earlier ones.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String name = audioItem.title;

                        Intent i = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                        i.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                        i.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            i.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
                        i.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257250_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            i.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", name);
                        }
                        Intent loadIntent = Radio257250_PlaylistManager.createLoadIntent(this, "Radio257250_playlist.json");
                        i.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestId, i, 0);
                        if (pi == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Enqueue the item for download and play
                        if (audioCacheService != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the cache service with the
                            // same data.
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pi);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pi);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
			case 12:
				// download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Plain download uses the same two routes as above, but with AUTOPLAY
						// false and no play intent.
						if (audioCacheService != null) {
		                    audioCacheService.download(audioItem.uri);
						}
						else {
			                Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
			                		getApplicationContext(), AudioCacheService.class);
			            	downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
			            	downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
				
			                startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// stop download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both start the track at this position.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the row the service is currently on in this
					// playlist; other rows are ignored.
					if (playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                		startService(intent);
					}
				}
				break;
			case 17:
				// stop
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// reset flag
				if (audioService != null && playlist != null) {
					boolean needsUpdate = false;
					// Resetting clears the stored progress for this URI, and when it is the
					// service's current track the service position is reset too. The list is
					// redrawn only if something changed.
					if (playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						needsUpdate = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						needsUpdate = true;
					}
					if (needsUpdate) {
					    RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
		                    audioCacheService.deleteCache(audioItem.uri);
						}						
						else {
			                Intent deleteIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null,
			                		getApplicationContext(), AudioCacheService.class);
			            	deleteIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
				
			                startService(deleteIntent);
						}
					}
				}
				break;
			// Unknown groups go to the superclass and handled groups return true; an item id of -1
			// also falls through to the superclass.
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Create the Options (menu) controls.
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
    private MenuItem refreshMenuItem;
	/**
	 * Share is shown as an always-visible action while shareMenuVisible holds. The refresh item is
	 * kept only while refreshNeeded, and a progress request that came before the menu existed
	 * expands its action view now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
    		if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (item != null) {
                	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			item.setIcon(R.drawable.ic_share_black_24dp);
				}
    		}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPendingStart) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    private boolean progressPendingStart;
    private boolean refreshNeeded;
    /**
     * Expands the refresh item's action view as a progress indicator. Before the menu exists it
     * records progressPendingStart, which onCreateOptionsMenu checks and onSaveInstanceState
     * stores.
     */
    private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPendingStart = false;
		}
		else
			// the menu isn't ready yet, show the progress once it is
			progressPendingStart = true;
    }
    
    /**
     * Collapses the action view if the menu exists and clears the pending flag either way, so a
     * later menu creation does not show progress.
     */
    private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPendingStart = false;
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Responds to user selection of Options (menu) items.
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items set the mode but leave handled false, so the superclass also sees them;
		// repeat items count as handled only when a playlist exists.
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
		    if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
		    if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// Share prefers the service's now-playing text; with no track in the service it builds
		// text from this playlist's current item, and with nothing at all it falls back to the app
		// name.
		case R.id.share: {
			String sampleText = "";
			
			// Check that the service is bound, sometimes it isn't
			if (this.audioService != null && this.audioService.hasTrack()) {
				String titleText = this.audioService.getNowPlayingText();
				// Example: now-playing text X gives listening_to(X), and a downloadable current
				// item then appends a space and its URI.
				if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
					sampleText = getString(R.string.listening_to, titleText);
				}
				AudioItem metadata = this.audioService.getCurrentItem();
				if (metadata != null && metadata.isDownloadable()) {
					if (sampleText.length() > 0) sampleText += " ";
					sampleText += metadata.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				sampleText = buildNowPlayingText(playlist.getCurrentItem());
			}
		
			if (sampleText.length() == 0)
				sampleText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sampleText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.refresh:
			// Refresh saves the list position first, then asks the manager to rebuild the
			// playlist; the result arrives as PLAYLIST_EXPANDED.
			savePlaybackPosition();
			expandPlaylist();			
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        		startService(intent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}                
		
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		
		return true;
	}
	
    /**
     * Load the saved playlist on a background service.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Asks the manager service to load the saved JSON playlist within the given maximum age.
        // The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist.
        Intent loaderIntent = new Intent("com.mivorio.dev661033.app964542.Radio257250.PlaylistManager.action.LOAD", null,
				this, Radio257250_PlaylistManager.class);
        loaderIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257250_playlist.json");
		loaderIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loaderIntent);
    }

    private void expandPlaylist() {
        // The template goes into the manager's static slot before startService is called, so it is
        // in place when the intent is handled. The intent carries the resource array ids and asks
        // for a save after expanding, and the refresh progress stays until PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        Intent loaderIntent = new Intent("com.mivorio.dev661033.app964542.Radio257250.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio257250_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio257250/radio_playlist_964542_661033_257250";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// Provide the playlist template to the manager service
		Radio257250_PlaylistManager.setCurrentPlaylist(builder.build());

        loaderIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257250_track_files);
        loaderIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257250_track_titles);
        loaderIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257250_track_descriptions);
        loaderIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257250_track_types);
        loaderIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257250_playlist.json");
		loaderIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loaderIntent);
	    
		showRefreshAction();
    }

	/**
	 * Save the playlist on a background service.
	 */
	private void savePlaylist() {
        // The playlist to save travels through the manager's static slot; the intent only names
        // the file.
        Intent loaderIntent = new Intent("com.mivorio.dev661033.app964542.Radio257250.PlaylistManager.action.SAVE", null,
				this, Radio257250_PlaylistManager.class);
        loaderIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257250_playlist.json");
		
		Radio257250_PlaylistManager.setCurrentPlaylist(playlist);
		startService(loaderIntent);
    }

	/**
	 * Shows the playlist in the list view and starts any pending auto play.
	 */
	private void refreshPlaylistView() {
		// Creates the adapter the first time and afterwards swaps its playlist, then scrolls to
		// the row saved in preferences, 0 if none was saved.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257250));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// restore last item visited in list
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}

		// Auto play needs both a playlist and a bound service; if either is missing the request
		// stays for onServiceConnected. An explicit AutoPlayTrack index wins over the default
		// track 0, and either request is dropped after one attempt.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Same rule as in onServiceConnected: play only if the service is stopped, or
				// paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			}
			else {
				if (!autoPlayPending)
					return;
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

    /**
	 * Handles play requests from list item clicks.
     * @param position The index of the list view element that was clicked.
	 */
	@Override
	public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
		
        playTrack(position);
        
        getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Update the playlist for a new track.
	 * @param position The track index to switch to.
	 */
    private void playTrack(int position) {
        // Sets the playlist's current index first, hands the playlist to the service, then sends a
        // PLAY intent with the index. The item is read from the adapter, so a position it cannot
        // resolve, or an unbound service, changes nothing beyond the index.
        if (playlist != null)
	        playlist.setCurrentIndex(position);
        
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
	    if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
            Intent i = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
            i.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
            startService(i);

            // Clearing trackTitleView lets refreshPlaybackState rewrite the title from the
            // service. If the service is not bound yet, the play intent is also used to bind, and
            // the UI catch-up waits for onServiceConnected.
            trackTitleView = null;
            // check if the service is bound, if not then bind it
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            } 
        	refreshPlaybackState();
	    }
    }
    
    /**
	 * Handles the player control buttons.
	 */
    @Override
    public void onClick(View sourceView) 
    {
    	if (sourceView == null) return;
    	int id = sourceView.getId();
        if (id == R.id.play) {
	        if (this.audioService != null) {
                this.audioService.setPlaylist(playlist);
				this.audioService.playerType = 3;

		        Intent i = new Intent(this.audioService.getPlayAction(), null,
						this, this.audioService.getClass());
                // Play resumes at the playlist's current index; with no playlist index 0 is sent.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);

				startService(i);
				
        		getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
            if (this.audioService != null) {
		        Intent i = new Intent(this.audioService.getPauseAction(), null,
						this, this.audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.stop) {
            if (this.audioService != null) {
		        Intent i = new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.prev) {
			// Prev and next go to the service only when it plays this playlist; otherwise only the
			// local selection moves and the list redraws.
			if (isPlayingThisPlaylist()) {
		        Intent i = new Intent(this.audioService.getPreviousAction(), null,
						this, this.audioService.getClass());
				startService(i);
			}
			// Not playing this playlist, move the selection up
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
		        Intent i = new Intent(this.audioService.getNextAction(), null,
						this, this.audioService.getClass());
				startService(i);
			}
			// Not playing this playlist, move the selection down
		    else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode sm = getPlaylistMode();
			
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
			// mode.
			if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
					getString(R.string.audio_shuffle_is_off));
			}
    	}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
			// playlist it starts from OFF.
			switch (rm) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
    }

	/**
	 * Helper to save the list position and player state.
	 */
    private void savePlaybackPosition() {
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
        // stored as 0. commit writes synchronously, so the values are on disk before the activity
        // moves on.
        if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if  (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
			            edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, appends the URI for
     * downloadable items, and wraps the result in listening_to. Example: title T, artist A, no
     * album, year Y gives "T (A, Y)". With no title the URI alone is used, and with neither
     * listening_to gets an empty string.
     */
    private String buildNowPlayingText(AudioItem metadata) {
    	String titleText = "";
		if (metadata != null && metadata.title != null && metadata.title.length() > 0) {
			String artistText = metadata.artist;
			String albumText = metadata.album;
			String yearText = metadata.year;
			boolean hasArtist = artistText != null && artistText.length() > 0; 
			boolean hasAlbum = albumText != null && albumText.length() > 0; 
			boolean hasYear = yearText != null && yearText.length() > 0; 
			titleText = metadata.title;
			if (hasArtist || hasAlbum || hasYear) {
				String metaText = " (";
				if (hasArtist) {
					metaText += artistText;
					if (hasAlbum) {
						metaText += ", " + albumText;
						if (hasYear) {
							metaText += ", " + yearText;
						}
					}
					else if (hasYear) {
						metaText += ", " + yearText;
					}
				}
				else if (hasAlbum) {
					metaText += albumText;
					if (hasYear) {
						metaText += ", " + yearText;
					}
				}
				// only the year is present
				else {
					metaText += yearText;
				}
				metaText += ")";
				
				titleText += metaText;
			}
			if (metadata.isDownloadable()) {
				if (titleText.length() > 0) titleText += " ";
				titleText += metadata.uri;
			}
		}
		else if (metadata != null && metadata.uri != null && metadata.uri.length() > 0)
			titleText = metadata.uri;
    	
		String sampleText = getString(R.string.listening_to, titleText);
    	return sampleText;
    }

    /**
     * Writes the mode to the service, to the playlist and to the REPEAT_MODE preference, then
     * shows a toast only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
        }
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs = getPlayerPreferences();
    	if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
    	}
    	
        if (toastMessage != null && toastMessage.length() > 0) {
        	showToast(toastMessage);
        }
    }

	/**
	 * Updates both the activity's playlist and the service's, which may be the same instance, and
	 * stores PLAYLIST_MODE, which getPlaylistMode reads whenever a playlist is built or loaded.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		
		SharedPreferences prefs = getPlayerPreferences();
    	if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
    	}
    	
        if (toastMessage != null && toastMessage.length() > 0) {
        	showToast(toastMessage);
        }
	}

	/**
	 * Lower-cases the type name, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * @return the SharedPreferences holding the player modes
	 */
	private SharedPreferences getPlayerPreferences() 
	{
		return this.getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * @return The ShuffleMode to use when building a Playlist
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
	    // The stored preference wins; without one it falls back to the playlist's mode, then the
	    // service's, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode
	    // constant.
	    SharedPreferences prefs = getPlayerPreferences();
	    String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
	    Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (shuffleMode == null) 
		{
	    	if (playlist != null)
		    	return playlist.shuffleMode;
	    	if (audioService != null)
	    		return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound and holds a playlist isSameAs this one; it says
		// nothing about whether audio is actually playing.
		return this.audioService != null && playlist != null && playlist.isSameAs(this.audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports no
		// phone.
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Refresh the controls when the service is playing this playlist.
	 */
	private void refreshPlaybackState() {
		// Does nothing unless the service plays this playlist. The title is written only while
		// trackTitleView is null, as it is at first and after onStop or playTrack, and the
		// progress loop starts only while playing.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
	    			setTrackTitle(audioService.getNowPlayingText());
				int seekPosition = audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
	        		timeCurrentView.postDelayed(progressUpdater, 1000);
			}
			else {
        		setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}		
	}

	/**
	 * Set the track title in the title view.
	 */
	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so onSaveInstanceState can restore the
		// title and the Stopped and text-changed cases can compare against it.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	private void setTimeText(String timeText) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}
	
	/**
	 * Reuses one Toast so quick repeated messages replace the text instead of stacking.
	 */
	private void showToast(String toastText) {
		if (toastText == null || toastText.length() == 0)
			return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        
        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
	}
	
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles OK and Cancel, told apart by its which argument;
		// cancelListener covers back-press or outside-touch dismissal.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257250_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the item is valid, it
	 * is not a live stream, and telephony exists for ringtones; each failure shows a toast and
	 * stops. Otherwise SetRingtoneService gets the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void applyRingtoneType(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String sampleText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, sampleText, Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones can't be set on devices without telephony
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
                    }

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			String sampleText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, sampleText, Toast.LENGTH_LONG).show();
		}				
	}
	
	/**
	 * Only the three RingtoneManager types used here are accepted; anything else throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int stringId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Shows the play or the pause button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Play and pause swap visibility: pause shows only when isPlaying is true and the service
		// plays this playlist, so while another playlist plays, play stays visible.
		boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
		    playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if (playButton != null) {
	    	if (isPlayingThis)
	    		playButton.setVisibility(View.GONE);
	    	else
	    		playButton.setVisibility(View.VISIBLE);
		}
	    if (pauseButton == null) {
		    pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	    	if (isPlayingThis)
	    		pauseButton.setVisibility(View.VISIBLE);
	    	else
	    		pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills in the track info fields and shows the track info dialog.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo metadata) {
		// Task is complete, clear reference so it won't be canceled later
		trackInfoTask = null;
		// Called from the metadata task listeners; the dialog work is posted to handler so it runs
		// on the main thread.
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes the progress dialog (id 3) before opening the info dialog (id 2).
					removeDialog(3);
			        String statsText = "";
			        
			        // The metadata is compared by reference with StreamInfo.empty(), the value passed
			        // when a lookup is skipped.
			        if (metadata != null && metadata != StreamInfo.empty()) {
			        	String returnLine = System.getProperty("line.separator");
			        	// With a song title from the stream, the title is the item title, two line
			        	// separators and the song title; otherwise just the item title. The stats
			        	// lines give online status, current and unique listeners, peak, max and
			        	// bitrate.
			        	trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + returnLine + returnLine + metadata.getSongTitle() : audioItem.title;
                        statsText =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + returnLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + returnLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + returnLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + returnLine + getString(R.string.metadata_bitrate, metadata.bitrate);
			        }
			        else {
			        	trackInfoTitle = audioItem.title;
			        }
			        // Artist, album and year are cleared for this dialog, and onPrepareDialog
			        // collapses their empty sections.
			        trackInfoShoutcast = statsText;
			        trackInfoArtist = "";
			        trackInfoAlbum = "";
			        trackInfoYear = "";
			        trackInfoDescription = audioItem.description;
			        trackInfoScrollY = 0;
			        showingTrackInfo = true;
					showDialog(2);
		    		isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Creates the track info and progress dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info view, whose OK and cancel both clear showingTrackInfo; dialog
		// 3 is an indeterminate progress dialog whose cancel stops the running lookup.
		switch (id) {
		case 2:
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can find its child
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
	                	showingTrackInfo = false;
					}			
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
	                	showingTrackInfo = false;
					}			
				})
				.create();
		case 3: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
	    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
			        // removeDialog discards the dialog rather than only dismissing it, so it is
			        // created anew on next use.
			        if (trackInfoTask != null) {
			        	trackInfoTask.cancel(true);
			        	trackInfoTask = null;
			        	pendingTrackInfoItem = null;
						removeDialog(3);
			        }
				}
	    	});
	    	return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
	  // Runs on every showDialog call before the dialog appears: dialog 2 refills its fields from
	  // the stored strings and dialog 3 starts a new lookup.
	  super.onPrepareDialog(id, dialog);
	  switch(id) {
		  case 2:
				// Skips filling when the dialog is no longer meant to show or its view was not
				// inflated.
				if (!showingTrackInfo || trackInfoView == null)
					break;
				
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				
				// Collapse Artist if empty
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View headingLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, stream stats, description) shows its heading,
				// divider line and text only when the text is non-empty, and is set to GONE
				// otherwise so no gap remains.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (headingLineView != null)
						headingLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (headingLineView != null)
						headingLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				// Collapse Album if empty
				headingView = trackInfoView.findViewById(R.id.album_heading);
				headingLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (headingLineView != null)
						headingLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (headingLineView != null)
						headingLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				// Collapse Year if empty
				headingView = trackInfoView.findViewById(R.id.year_heading);
				headingLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (headingLineView != null)
						headingLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (headingLineView != null)
						headingLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Collapse Shoutcast if empty
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				headingLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (headingLineView != null)
						headingLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (headingLineView != null)
						headingLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				// Collapse Description if empty
				headingView = trackInfoView.findViewById(R.id.description_heading);
				headingLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (headingLineView != null)
						headingLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Restore the saved scroll position once the layout is ready
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() { @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (headingLineView != null)
						headingLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				break;
		  case 3:
			  // Dialog 3 starts the lookup for pendingTrackInfoItem: live streams use
			  // StreamInfoTask unless the URL equals lastBadUrl, assets read metadata from the
			  // asset file, and anything else fetches remote metadata. Each listener ends in
			  // showTrackInfo.
			  final AudioItem audioItem = this.pendingTrackInfoItem;
			  // Nothing to look up, just close the progress dialog
			  if (audioItem == null) {
				  // removeDialog is posted so it runs after this prepare call returns.
				  if (handler != null) {
					  handler.post(new Runnable() {
						  @Override
						  public void run() {
							  removeDialog(3);
						  }
					  });
				  }
				  return;
			  }
			
			  if (audioItem.type.isLiveStream()) {
				  // When the URL equals lastBadUrl the lookup is skipped and StreamInfo.empty() is
				  // shown, which showTrackInfo treats as no metadata.
				  if (!isDifferentFromLastBad(audioItem.uri)) {
					  showTrackInfo(audioItem, StreamInfo.empty());
					  return;
				  }
				  
				  this.pendingTrackInfoItem = audioItem;
				  
				  TrackInfoTaskListener listener = new TrackInfoTaskListener() {
					  @Override
					  public void onTrackInfo(StreamInfo metadata) {
	                      showTrackInfo(audioItem, metadata);
					  }
				  };
				  StreamInfoTask trackInfoTask = new StreamInfoTask(listener);
				  this.trackInfoTask = trackInfoTask;
				  trackInfoTask.execute(audioItem.uri);
				  return;
			  }
				  
			  this.pendingTrackInfoItem = audioItem;
			  
			  TrackInfoTaskListener listener = new TrackInfoTaskListener() {
				  @Override
				  public void onTrackInfo(StreamInfo metadata) {
			    	  	showTrackInfo(audioItem, metadata);
				  }
			  };
			  if (audioItem.isAsset()) {
				  AssetMetadataTask trackInfoTask = new AssetMetadataTask(listener);
				  this.trackInfoTask = trackInfoTask;
				  
				  try {
					  String audioUrl = audioItem.uri;
					  // Asset paths are prefixed with the playlist folder when one is set; for
					  // example folder f and uri a.mp3 give f/a.mp3.
					  String folderName = playlist != null ? playlist.folder : null;
					  if (folderName != null && !"".equals(folderName))
						  audioUrl = folderName + "/" + audioUrl;
					  // openFd throws for a missing asset or one stored compressed; the catch
					  // clears the task and pending item and closes the progress dialog.
					  AssetFileDescriptor afd = this.getAssets().openFd(audioUrl);
					  trackInfoTask.execute(afd);
				  } catch (IOException e) {
					  e.printStackTrace();
					  
					  this.trackInfoTask = null;
					  this.pendingTrackInfoItem = null;
					  if (handler != null) {
						  handler.post(new Runnable() {
							  @Override
							  public void run() {
								  isDifferentFromLastBad(audioItem.uri);
								  removeDialog(3);
							  }
						  });
					  }
				  }
				  return;
			  }
			  // Otherwise get the metadata from the server
			  RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
			  this.trackInfoTask = remoteTask;
			  remoteTask.execute(audioItem.uri);
			  break;
		  default:
			  break;
	  }
	}
	
	private boolean isDifferentFromLastBad(String audioUrl) {
		// False for a null URL or one equal to lastBadUrl; while lastBadUrl is null, every
		// non-null URL counts as different.
		return audioUrl != null && !audioUrl.equals(lastBadUrl);
	}

	/**
	 * Apply the toolbar swatch colors to the control bar
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int textColor) {
		// -1 means no dominant color, leaving the control bar background as it is; the text color
		// is always applied, with -1 falling back to the theme.
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
        applyToolbarColor(textColor); 
	}

	private void applyToolbarColor(int textColor) {
        // Without a given color, use the text color of the toolbar theme
        if (textColor == -1) {
			// A theme attribute of 0 means none is set, leaving toolbarTextColor at its previous
			// value, 0xDFFFFFFF at first.
			int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, toolbarTheme));
			}
        } 
        else {
        	toolbarTextColor = textColor;
        }

		toolbarTintColor = toolbarTextColor;
		int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, toolbarTheme), toolbarTextColor);
		}

		// Recolor controls
		ImageView imageView = (ImageView)findViewById(R.id.play);
		// Play, pause and stop icons are tinted with SRC_IN so only their shapes take the text
		// color; the title and time texts get the same color.
		if (imageView != null)
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarTextColor);

		ImageView indicator = (ImageView)findViewById(R.id.stop);
		if (indicator != null)
			indicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}
}
