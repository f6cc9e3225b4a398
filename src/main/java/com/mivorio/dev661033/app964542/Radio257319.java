/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, which receives commands as intents sent with startService. The playlist is either
 * built directly from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and
 * saved by Radio257319_PlaylistManager. The manager and this activity pass the playlist through
 * the manager's static shared-playlist slot and report progress through local broadcasts. onStart
 * binds the audio service and registers three local receivers, and onStop undoes both. While they
 * are active, AudioServiceReceiver and PlaylistManagerReceiver keep the controls, the title and
 * the list in step with the service and the manager. A long press on a row opens a context menu
 * with a track-info dialog, fetched in the background and shown through managed dialogs 3 and 2,
 * setting a track as a ringtone, notification or alarm sound after permission checks, and sharing.
 */
package com.mivorio.dev661033.app964542;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio257319 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The one file name handed to the playlist manager for load, expand and save, so all three
     * intents read and write the same stored playlist.
     */
    private static final String STREAM_PLAYLIST_FILENAME = "Radio257319_playlist.json";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private ImageButton playButton, pauseButton, stopButton;
	private TextView trackTitleView, timeCurrentView;
	private SeekBar progressSeekBar;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists. onCreateOptionsMenu
     * replays the spinner once the item is found, and the value survives rotation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it when the
     * playlist is expandable, that is, when it comes from the playlist manager rather than
     * straight from resources.
     */
    private boolean refreshNeeded;
    /**
     * Colour used to tint the play, pause and stop buttons and the title and time text.
     * applyToolbarColor replaces this default only when it gets a real accent or finds a toolbar
     * theme.
     */
    private int currentColor = 0xdfffffff;
    /**
     * Derived in applyToolbarColor from the toolbar theme's accent relative to currentColor, and
     * left equal to currentColor when no toolbar theme attribute is set.
     */
    private int accentColor = 0xdfffffff;
    /**
     * -1 means the app-name string resource has not been looked up yet. onCreate fills it once,
     * and the share paths pass it to AppInfo.getAppName for their fallback text.
     */
    int appNameRes = -1;

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it live from the
     * dialog's scroll view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. It is cleared by the
     * dialog's OK button and by cancelling, and it is saved so the dialog contents can be refilled
     * after re-creation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * The background fetch behind the "getting track info" progress dialog. It is cancelled when
     * that dialog is cancelled and in onDestroy, and set back to null as soon as a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is parcelled under "GettingTrackInfo", and when it
     * comes back in onCreate it forces a fresh playlist load with max age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Marked volatile because it is read and compared in isNewTrackHtml while results may arrive
     * from background tasks. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastTrackHtml;
    /**
     * Despite its name, holds whether the resource playlist is expandable, as reported by
     * Playlist.isExpandable. When true, onStop saves the playlist, onRestart reloads it from the
     * manager, and the value is saved as "PlaylistIsExpandable".
     */
    private boolean gettingTrackInfo;
    /**
     * True only for a fresh launch that did not come from a notification. It is consumed once, by
     * whichever of onServiceConnected or updateListAdapter first runs with both a playlist and a
     * service, and it then starts track 0 if nothing of this playlist is playing.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in every
     * onPause.
     */
    private boolean configRetained;

    private int toolbarColor;
    /**
     * Sound type waiting on a permission or settings grant: 1 ringtone, 2 notification, 3 alarm,
     * matching the context menu groups. -1 means nothing is pending, and it is reset after every
     * outcome.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track to set as a sound once the pending permission arrives. Like
     * the type, -1 means none.
     */
    private int pendingPermissionItem = -1;
    /**
     * Display rotation captured in onCreate, left at -1 when the window manager returns no default
     * display.
     */
    private int rotation = -1;

    /**
     * The three sound options start disabled, so their context menu items are not added and their
     * handlers fall through. Per-track sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareItemEnabled = true;
    /**
     * When true the share item is pinned to the toolbar as an action with its own icon, and when
     * false it is removed from the options menu.
     */
    private boolean showShareAction = true;

	/**
	 * Replaced in every onStart with the player type stored in PodcastPreferences.
	 */
	private PlayerType sourceType = PlayerType.STREAM;
	
	/**
	 * The activity's playlist, or null until it is built from resources or delivered by the
	 * playlist manager. When the bound service already holds an equivalent playlist, this field is
	 * switched to the service's instance so both share one current index.
	 */
	private Playlist playlist;
	/**
	 * Mirror of the text last put in the track title, kept even when the view is missing. It is
	 * compared with the no_track string to decide whether a stop should blank the title, and it is
	 * saved as "StatusText".
	 */
	private String statusText;
	
	private CacheLoader cacheLoader;
	
    private Toast toast = null;
    
    /**
     * serviceBinding stops onStart from calling bindService again while a bind is in flight.
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    AudioService audioService;
    /**
     * On connect, the activity takes the service instance, refreshes its controls, and reconciles
     * the two playlists before applying any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
    	public void onServiceConnected(ComponentName className, IBinder service)
    	{
            // Bound to the audio service; get its instance.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service. If that reference is already empty,
            // audioService stays null and the early return below skips all reconciliation.
            audioService = (AudioService) binder.serviceRef.get ();

            serviceBound = true;
            // Broadcasts sent before binding were dropped by AudioServiceReceiver, because
            // isPlaybackActive needs audioService, so the controls are brought up to date here.
            syncPlaybackUi ();

            // A service already paused on this playlist gets the blinking time display that a
            // Paused broadcast would otherwise have started.
            if (audioService != null &&
                isPlaybackActive () && audioService.getState () == AudioService.PlaybackState.Paused)
                if (blinkTimer != null)
                    blinkTimer.start ();

	        if (playlist == null || audioService == null)
	        	return;

            Playlist p = audioService.getPlaylist ();

	        // A service with no playlist, or an empty one, is given this activity's playlist with
	        // auto-play off, so binding alone never starts sound.
	        if (p == null || p.size () == 0)
            {
                audioService.setPlaylist (playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay (false);
            }
	        else
	        {
	        	// When the service already plays an equivalent playlist, the activity adopts the
	        	// service's instance and repoints the adapter, so row highlighting follows the
	        	// service's index.
	        	if (playlist.isSameAs (p))
                {
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay (false);

	                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();

                    if (adapter != null)
                    	adapter.setPlaylist (p);
                }
	        }

	        // A track index from the launch intent takes priority over autoPlayPending. Either one
	        // starts playback only if the service is stopped, or paused on a different playlist,
	        // so a paused track of this playlist is not restarted. Both are reset in every case,
	        // so the request fires at most once.
	        if (autoPlayTrack >= 0)
	        {
                if (audioService.isStopped () ||
                    (audioService.isPaused () && ! playlist.isSameAs (audioService.getPlaylist ())))
		            playTrack (autoPlayTrack);
		        autoPlayTrack = -1;
                autoPlayPending = false;
	        }
	        else
                if (autoPlayPending)
                {
                    if (audioService.isStopped () ||
                        (audioService.isPaused () && ! playlist.isSameAs (audioService.getPlaylist ())))
                        playTrack (0);
                    autoPlayPending = false;
                }
    	}
    	
        @Override
    	public void onServiceDisconnected(ComponentName name)
    	{
            // Only the flag is cleared, and audioService keeps the last instance it was given.
            serviceBound = false;
    	}
    };

    private AudioServiceReceiver audioServiceReceiver;
	
	private boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
    	public void onServiceConnected(ComponentName className, IBinder service)
    	{
            // Bound to the cache service; get its instance.
            ServiceBinder binder = (ServiceBinder) service;
            // Obtained the same way as the audio service, through the binder's service reference.
            audioCacheService = (AudioCacheService) binder.serviceRef.get ();

            cacheServiceBound = true;

            // The general audio cache file is selected first, and then this station's own cache
            // file is prefetched.
            audioCacheService.switchCache ("audio_cache.dat");
            audioCacheService.prefetchCache ("Radio257319_cache.dat");
    	}
    	
        @Override
    	public void onServiceDisconnected(ComponentName name)
    	{
    		cacheServiceBound = false;
    		// The cache loader is dropped together with the cache service it depends on.
    		cacheLoader = null;
    	}
    };
	
	/**
	 * Receives local broadcasts from the audio service while the activity is started. onStart
	 * registers it and onStop unregisters it, and every state change finishes by rebinding all
	 * list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			// Broadcasts about another screen's playback are ignored, so these controls only ever
			// reflect this activity's playlist.
			if ( ! isPlaybackActive ())
				return;

			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals (action))
			{
				String stateString = intent.getStringExtra ("com.mivorio.dev661033.app964542.extra.STATE");
				
				// The STATE extra must hold the exact name of a PlaybackState constant.
				// Enum.valueOf throws for a missing or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf (stateString);
				
				switch (state)
				{
					case Stopped:
						// The seek bar reference is dropped in onStop, so it is looked up again
						// here before being reset.
						if (progressSeekBar == null)
							progressSeekBar = (SeekBar) findViewById (R.id.seekbar);

						if (progressSeekBar != null)
							progressSeekBar.setProgress (0);

						setCurrentTime ("0:00");
						
						updatePlaybackButtons (false);

						// Stopping the blink timer can leave the time text hidden mid-blink, so it
						// is made visible explicitly. The same pattern repeats for Preparing and
						// Playing.
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop ();
							timeCurrentView.setVisibility (View.VISIBLE);
						}

						// The title is blanked on stop unless it already shows the no_track
						// placeholder, which stays visible.
						if (statusText != null && ! statusText.equals (getString (R.string.no_track)))
                            setTrackTitle ("");

						break;
						
					// While a track is preparing, its title and the pause button appear at once,
					// and the position resets to 0:00 before any POSITION_CHANGED arrives.
					case Preparing:
						if (audioService != null)
							setTrackTitle (audioService.getNowPlayingText ());
						
						updatePlaybackButtons (true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop ();
							timeCurrentView.setVisibility (View.VISIBLE);
						}
						
						if (progressSeekBar != null)
							progressSeekBar.setProgress (0);

						setCurrentTime ("0:00");
						
						break;
						
					case Playing:
						// syncPlaybackUi reads the position from the service and starts the
						// once-per-second progressUpdater.
						syncPlaybackUi ();
						
						updatePlaybackButtons (true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop ();
							timeCurrentView.setVisibility (View.VISIBLE);
						}
						break;
												
					case Paused:
						updatePlaybackButtons (false);
						
						// While paused, the blink timer toggles the elapsed-time text on and off
						// to signal the pause.
						if (blinkTimer != null)
							blinkTimer.start ();

						break;

					default:
						break;
				}

                // All rows are rebound after every state change, so per-row playing and paused
                // indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

			}
			else
			if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals (action))
			{
				if (progressSeekBar != null)
				{
                    // The same position value drives both the seek bar and the formatted time. A
                    // missing extra counts as 0.
                    int position = intent.getIntExtra ("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);

                    progressSeekBar.setProgress (position);
                    setCurrentTime (TimeFormatter.format (position));
				}
				else
				{
                    int position = intent.getIntExtra ("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);

                    setCurrentTime (TimeFormatter.format (position));
				}
			}
			else
			if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
			{
                String status = intent.getStringExtra ("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");

                // An empty status becomes the no_track placeholder. A non-empty status is blanked
                // when the service is stopped and the title shows something other than the
                // placeholder. For example, a stopped service with the title "Song A" receiving
                // "Song B" shows "".
                if (status == null || status.length () == 0)
                    status = getString (R.string.no_track);
                else
                    if (audioService != null &&
                        audioService.getState () == AudioService.PlaybackState.Stopped && statusText != null &&
                        ! statusText.equals (getString (R.string.no_track)))
                        status = "";

                setTrackTitle (status);
			}
			else
			if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals (action))
			{
			}
			else
			if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals (action))
			{
                String errorMessage = intent.getStringExtra ("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");

                // A missing error message leaves the current title unchanged.
                if (errorMessage != null)
					setTrackTitle (errorMessage);
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    /**
     * Each tick flips the time text's visibility. blinkState starts false, so the first tick hides
     * the text and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer (new Runnable ()
    {
		private boolean blinkState;

		@Override
		public void run ()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility (blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = ! blinkState;
			}
		}
    });
    
	private void setCurrentTime (String timeString)
	{
		// The view is looked up lazily because onStop drops some view references and the controls
		// come from a ViewStub. If the layout has no such view, the call does nothing.
		if (timeCurrentView == null)
			timeCurrentView = (TextView ) findViewById (R.id.time_current);
		
		if (timeCurrentView != null)
			timeCurrentView.setText (timeString);
	}

	private boolean isNonGsmPhone ()
	{
		// Returns true when there is no telephony service or when the phone type is anything other
		// than PHONE_TYPE_NONE. It is false only on devices that report no phone radio, and those
		// are refused as ringtone targets.
		TelephonyManager t = (TelephonyManager ) getSystemService (Context.TELEPHONY_SERVICE);
		
		return t == null || t.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTrackTitle (String title)
	{
		// Stored before the view is touched, so the text can be saved and restored even when the
		// title view is missing.
		this.statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView ) findViewById (R.id.track_title);
	
		if (trackTitleView != null)
			trackTitleView.setText (title);
	}

    private boolean isPlaybackActive ()
	{
		// The gate used throughout: the service is bound and holds a playlist equivalent to the
		// activity's, judged by isSameAs rather than by identity.
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs (audioService.getPlaylist ()));
	}

    private void updatePlaybackButtons (boolean playing)
	{
		// Pause is shown only when playing and this playlist is the active one, and play is shown
		// otherwise. For example, playing true while the service plays another playlist still
		// shows play.
		boolean showPlay = playing && isPlaybackActive ();

        if (playButton == null)
            playButton = (ImageButton ) findViewById (R.id.play);

        if (playButton != null)
        	if (showPlay)
        		playButton.setVisibility (View.GONE);
        	else
        		playButton.setVisibility (View.VISIBLE);
        
        if (pauseButton == null)
            pauseButton = (ImageButton ) findViewById (R.id.pause);

        if (pauseButton != null)
        	if (showPlay)
            	pauseButton.setVisibility (View.VISIBLE);
        	else
        		pauseButton.setVisibility (View.GONE);
	}

	private void reloadPlaylist ()
	{
        // Expands the station's resource playlist through the playlist manager. The freshly built,
        // unexpanded playlist is published through setSharedPlaylist before the EXPAND intent goes
        // out, carrying the resource array ids and the file name. The result comes back as a
        // PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent ("com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.action.EXPAND", null, getApplicationContext (), Radio257319_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
        expander.path = "Radio257319/radio_playlist_964542_661033_257319";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode ();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass ().getName ();

        Radio257319_PlaylistManager.setSharedPlaylist (expander.build ());

        intent.putExtra ("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257319_track_files);
        intent.putExtra ("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257319_track_titles);
        intent.putExtra ("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257319_track_descriptions);
        intent.putExtra ("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257319_track_types);
        intent.putExtra ("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", STREAM_PLAYLIST_FILENAME);
        // Asks the manager to write the expanded playlist to STREAM_PLAYLIST_FILENAME, so the
        // receiver's EXPANDED branch does not save it again.
        intent.putExtra ("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService (intent);

        // Spins the refresh item, or records the request if the menu has not been built yet.
        showRefreshProgress ();
	}

    private void loadPlaylist (long maxAge)
    {
        // Loads the stored playlist file when it is no older than maxAge milliseconds; onCreate
        // passes 0 when restoring a track-info fetch and one day otherwise. A PLAYLIST_NOT_LOADED
        // reply makes the receiver fall back to reloadPlaylist.
        Intent intent = new Intent ("com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.action.LOAD", null, this, Radio257319_PlaylistManager.class);

        intent.putExtra ("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", STREAM_PLAYLIST_FILENAME);
        intent.putExtra ("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService (intent);
    }

    @Override
    public void onClick (View view)
	{
		// Handles the transport buttons and the shuffle and repeat indicators, dispatching on the
		// clicked view's id.
		if (view == null)
			return;

        int id = view.getId ();

        if (id == R.id.play)
		{
			if (audioService != null)
            {
                // Play hands the activity's playlist to the service every time and sends the
                // current index, or 0 with no playlist, so a play button press always targets this
                // station.
                audioService.setPlaylist (playlist);
                audioService.playerType = 3;

                Intent serviceIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());

                serviceIntent.putExtra ("com.mivorio.dev661033.app964542.extra.TRACK_INDEX",
                                        playlist != null ? playlist.getCurrentIndex () : 0);
                serviceIntent.putExtra ("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                startService (serviceIntent);

                getAnalyticsEventName ();
                getActivityTitleForAnalytics ();
            }
        }
        else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
				startService (serviceIntent);
			}
        }
        else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
				startService (serviceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// With active playback, previous and next are done by the service. Otherwise only the
			// local index moves and the list redraws, and nothing starts playing.
			if (isPlaybackActive ())
			{
				Intent serviceIntent = new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ());
				startService (serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous ();

	                RecyclerView.Adapter adapter = recyclerView.getAdapter ();

	                if (adapter != null)
	                	adapter.notifyDataSetChanged();
				}
                else
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (id == R.id.next)
		{
			if (isPlaybackActive ())
			{
				Intent serviceIntent = new Intent (audioService.getNextAction (), null, this, audioService.getClass ());
				startService (serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next (Playlist.AdvanceReason.MANUAL);

	                RecyclerView.Adapter adapter = recyclerView.getAdapter ();

	                if (adapter != null)
	                	adapter.notifyDataSetChanged();
				}
                else
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode ();
			
			// Any mode other than SEQUENTIAL, including SHUFFLE, toggles back to SEQUENTIAL.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
			else
				setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                                             playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
			{
				case OFF:
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

    private Playlist.ShuffleMode getShuffleMode ()
	{
        // Order of precedence: the mode stored in the audio preferences, then the activity
        // playlist's mode, then the service's, then SEQUENTIAL.
        SharedPreferences prefs = getAudioPreferences ();
        String stored = prefs != null ? prefs.getString ("PLAYLIST_MODE", null) : null;
        // Enum.valueOf throws if the stored string is not the name of a ShuffleMode constant. The
        // only writer in this class stores shuffleMode.name().
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf (stored) : null;

        if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode ();
				else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

    private void setPlaylistMode ( Playlist.ShuffleMode shuffleMode, String status)
	{
		// The mode is applied to both the activity's playlist and the service's, which can be
		// separate instances, and then persisted so getShuffleMode returns it on later launches.
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		// Also apply the mode to the service's playlist.
		Playlist servicePlaylist = null;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist ();

		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
			
		SharedPreferences prefs = getAudioPreferences ();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			
			if (editor != null)
			{
                editor.putString ("PLAYLIST_MODE", shuffleMode.name ());
				editor.commit ();
			}
		}
		
		// The options menu passes a null status, so menu changes are silent, while indicator taps
		// show a toast.
		if (status != null && status.length () > 0)
			showToast (status);
	}

    private void setRepeatMode ( Playlist.RepeatMode repeatMode, String status)
	{
		// The service applies the repeat mode itself. The local playlist's field is also set so
		// the repeat indicator cycle reads the new value.
		if (audioService != null)
			audioService.setRepeatMode (repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;
			
		SharedPreferences prefs = getAudioPreferences ();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			
			if (editor != null)
			{
                // Stored under its own key next to PLAYLIST_MODE in the same audio preferences
                // file.
                editor.putString ("REPEAT_MODE", repeatMode.name ());
				editor.commit ();
			}
		}
		
		if (status != null && status.length () > 0)
			showToast (status);
	}
	
	private void savePlaybackState ()
	{
		int index;
		
		// Without a layout manager there is no scroll position to save, so nothing at all is
		// written.
		if (layoutManager == null)
			return;
			
        // The first fully visible row, or 0 when none is fully visible (-1), is stored as
        // "listIndex". updateListAdapter scrolls back to it.
        index = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (index == -1)
			index = 0;
			
		// These per-activity preferences are separate from the shared audio preferences used for
		// the shuffle and repeat modes.
		SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			
			if (editor != null)
			{
				editor.putInt ("listIndex", index);
				
				// Playback state and current index are written only when a playlist exists, so
				// with no playlist only the scroll position is committed.
				if (playlist != null)
				{
					editor.putString ("playerState", playlist.playbackState.name ());
					editor.putInt ("currentTrack", playlist.getCurrentIndex ());
				}
				
				editor.commit ();
			}
		}
	}

	private String getNowPlayingText (AudioItem track)
	{
		// Builds share text. Details in parentheses follow the title in the order artist, album,
		// year, skipping empty ones. For example, title "Song" with artist "A", no album and year
		// "1999" gives "Song (A, 1999)", and a year alone gives "Song (1999)". A shareable URI is
		// appended after a space.
		String text = "";

		if (track != null)
		{
			String title = track.title;

			if (title != null && title.length () > 0)
			{
				boolean hasArtist = track.artist != null && track.artist.length () > 0;
				boolean hasAlbum = track.album != null && track.album.length () > 0;
				boolean hasYear = track.year != null && track.year.length () > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";

					if (hasArtist)
					{
						details += track.artist;

						if (hasAlbum)
							details += ", " + track.album;

						if (hasYear)
							details += ", " + track.year;
					}
					else
						if ( ! hasAlbum)
						{
							if (hasYear)
								details += track.year;
						}
						else
						{
							details += track.album;

							if (hasYear)
								details += ", " + track.year;
						}

					title = details + ")";
				}

				if (track.hasShareableUri ())
					text = (title.length () > 0 ? title + " " : title) + track.uri;
				else
					text = title;
			}
			else
				if (track.uri != null && track.uri.length () > 0)
					text = track.uri;
		}

		return getString (R.string.listening_to, text);
	}

	private void showPermissionRationale (String message, DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument.
		// Dismissing the dialog by other means goes to the cancel listener.
		new AlertDialog.Builder (this).setMessage (message).setPositiveButton (android.R.string.ok, listener)
             .setNegativeButton (android.R.string.cancel, listener).setOnCancelListener (cancelListener).create ().show ();
	}

    // The permission request code is the context menu group of the sound type.
    private void requestSetAsSound (int type, int position)
	{
		// Stored before the permission check, so the rationale dialog and
		// onRequestPermissionsResult can find the position after the round trip.
		pendingPermissionType = type;
		pendingPermissionItem = position;

		// Without storage permission the method either shows the rationale or requests directly.
		// The sound type doubles as the request code, and the sound is set later from the
		// permission callback.
		if (ContextCompat.checkSelfPermission (this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale (this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionRationale (
						getString (R.string.file_save_permission_request),

						new DialogInterface.OnClickListener ()
						{
							@Override
							public void onClick (DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions (Radio257319.this,
												new String [] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},

						new DialogInterface.OnCancelListener ()
						{
							@Override
							public void onCancel (DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
							}
						});

				return;
			}

			ActivityCompat.requestPermissions (this, new String [] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);

			return;
		}

		// Reached only with permission already granted. Types 1 to 3 map to the RingtoneManager
		// ringtone, notification and alarm constants, and any other type is ignored.
		switch (type)
		{
			case 1:
				setAsSound (position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound (position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound (position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// The direct path finishes here, so the pending values are cleared at once.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

    private void requestWriteSettings (int type, int position)
	{
		// Android 6 and later need the system write-settings grant before a sound can be set. This
		// rationale's OK button opens the system screen with request code 50, and onActivityResult
		// continues from there.
		pendingPermissionType = type;
		pendingPermissionItem = position;

		showPermissionRationale (
				getString (R.string.write_settings_permission_request),

				new DialogInterface.OnClickListener ()
				{
                    @Override
                    public void onClick (DialogInterface dialog, int which)
					{
						switch (which)
						{
                            case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData (Uri.parse ("package:com.mivorio.dev661033.app964542"));
                                startActivityForResult (intent, 50);

                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                            break;
                        }
                    }
                },

				new DialogInterface.OnCancelListener ()
				{
                    @Override
                    public void onCancel (DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});
	}

    private boolean canWriteSettings ()
	{
        // Before Android 6 the write-settings grant is not checked at runtime, so it counts as
        // held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

        return Settings.System.canWrite (this);
	}

    @Override
	public void onRequestPermissionsResult (int requestCode,
            String permissions[], int[] grantResults)
	{
		// The request code equals the sound type group number, so each case knows which sound to
		// set. An empty grant array, meaning the request was cancelled, or a denial does nothing.
		switch (requestCode)
		{
            case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound (pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
            case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound (pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
            case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound (pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
			
			default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;

		}
		
		// Pending values are cleared after every result, including codes handed to super.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

    @Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
        // Returning from the write-settings screen: if the grant now exists, the stored request
        // resumes through requestSetAsSound, which may still ask for storage permission; otherwise
        // it is dropped.
        if (requestCode == 50)
		{
			if (canWriteSettings ())
			{
				if (pendingPermissionType != -1 && pendingPermissionItem != -1)
					requestSetAsSound (pendingPermissionType, pendingPermissionItem);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
        }

        super.onActivityResult (requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed ();
    }
	
	private String getSoundTypeName (int type)
	{
		int resId = 0;

		// Maps RingtoneManager type constants, not the 1 to 3 group numbers, to display names. Any
		// other value throws IllegalArgumentException.
		switch (type)
		{
            case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

            case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

            case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException ("Invalid type: " + type);
		}
		
		return getString (resId);
	}
    
    private void setAsSound (int position, int type)
    {
    	// Checks run in order and each failure shows its own toast and stops: external storage
    	// mounted, a playlist exists, the index is valid, the track is not a live stream, and the
    	// device passes the phone check for ringtones.
    	if ( ! Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ()))
    	{
    		Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, getSoundTypeName (type)), Toast.LENGTH_LONG).show ();
    		
    		return;
    	}
    	
    	if (playlist == null)
    	{
            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
    	}
    	
    	AudioItem track = null;
    	
    	if (playlist.isValidIndex (position))
    		track = playlist.getItem (position);

    	if (track == null)
    	{
            Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();

            return;
    	}
    	else
            if (track.type.isLiveStream ())
            {
    		Toast.makeText (this, getString (R.string.unable_to_set_live_stream, getSoundTypeName (type)), Toast.LENGTH_LONG).show ();
    		
    		return;
    	}
    	
    	// Ringtones are refused when isNonGsmPhone returns false, that is, when the device reports
    	// no phone radio. Notification and alarm sounds skip this check.
    	if (!isNonGsmPhone () && type == RingtoneManager.TYPE_RINGTONE)
    	{
            Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();

            return;
    	}
    	
    	Intent intent = new Intent (this, SetRingtoneService.class);

        // The service receives the whole track parcel, the playlist folder for resolving its file,
        // and the RingtoneManager type.
        intent.putExtra ("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra ("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
    	
		startService (intent);
    }

    @Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		// Must be set before onStart registers the local receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance (this);

        setToolbarTitle (R.string.Radio257319_activity_title);

        // The radio controls are inflated into the stub before the buttons are looked up. NO_ID
        // lets the inflated root keep the id given in its own layout.
        ViewStub stub = (ViewStub) findViewById (R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource (R.layout.radio_controls);
            stub.setInflatedId (ViewStub.NO_ID);

            if (stub.inflate () == null)
                stub.setVisibility (View.GONE);
        }

        playButton = (ImageButton ) findViewById (R.id.play);

        if (playButton != null)
        	playButton.setOnClickListener (this);

        pauseButton = (ImageButton ) findViewById (R.id.pause);

        if (pauseButton != null)
        	pauseButton.setOnClickListener (this);
        
        stopButton = (ImageButton ) findViewById (R.id.stop);

        if (stopButton != null)
        	stopButton.setOnClickListener (this);

        recyclerView = (RecyclerView ) findViewById(R.id.recycler);

        // Lets the RecyclerView skip re-measuring itself when only its content changes.
        recyclerView.setHasFixedSize (true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager (layoutManager);

        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes (this);
        
        boolean hasSavedState = false;

        // Restores the track-info dialog fields and refresh flags. hasSavedState is true only when
        // a track-info fetch was pending, and it forces a fresh playlist load below.
        if (savedInstanceState != null)
		{
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable ("GettingTrackInfo");
            hasSavedState = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            gettingTrackInfo = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent ();
        boolean fromNotification = false;

        if (intent != null)
        {
            // The auto-play track comes from the intent only on first creation, so re-creation
            // after rotation does not replay it. -1 means no track was requested.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra ("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra ("fromNotification", false);
        }

        // Notification launches come back to existing playback and never auto-play.
        autoPlayPending = savedInstanceState == null && ! fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its stored file.
        // Otherwise the playlist is built synchronously from resource arrays and shown at once.
        if (!Radio257319_PlaylistManager.isLoadingOrExpanding(Radio257319.this))
		{
            gettingTrackInfo = Playlist.isExpandable (this,
                                                      R.array.Radio257319_track_types,
                                                      R.array.Radio257319_track_files);

            if (gettingTrackInfo)
			{
                refreshNeeded = true;
                // Max age 0 when reopening a track-info fetch or dialog, one day otherwise.
                loadPlaylist(showingTrackInfo || hasSavedState ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
	            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
	            expander.path = "Radio257319/radio_playlist_964542_661033_257319";

	            Playlist.PlaylistExpander tracks = expander.withResources (this, R.array.Radio257319_track_files,
                            R.array.Radio257319_track_titles,
                            R.array.Radio257319_track_descriptions,
                            R.array.Radio257319_track_types);

	            tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
	            tracks.shuffleMode = getShuffleMode ();
	            tracks.repeatMode = Playlist.RepeatMode.OFF;
	            tracks.id = getClass ().getName ();

	            playlist = tracks.build ();

                updateListAdapter ();
			}
        }
        else
        {
            // The manager is busy, so the playlist will arrive by broadcast. On a fresh start the
            // flags are recomputed, since they were not restored from saved state.
            if (savedInstanceState == null)
                refreshNeeded = gettingTrackInfo = Playlist.isExpandable (this, R.array.Radio257319_track_types,
                        R.array.Radio257319_track_files);

            // Shows the spinner at once if an expansion started earlier is still running.
            if (Radio257319_PlaylistManager.isExpanding (this))
                showRefreshProgress ();
        }

        // Volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd (this, (LinearLayout ) findViewById (R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager ) getSystemService (Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay ();

        if (d != null)
            rotation = d.getRotation ();

        // Opaque white means no swatch colour yet, so applyToolbarColor falls back to the theme's
        // primary colour.
        applyToolbarColor(0xffffffff);
    }

    @Override
    protected boolean isDetailActivity ()
	{
        return false;
    }

	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();
		
        AdManager.loadContentAd (Radio257319.this, (LinearLayout ) findViewById (R.id.contentAdLayout));
	}
	
    @Override
	public void onSaveInstanceState (Bundle outState)
	{
        super.onSaveInstanceState (outState);

        // Only a pending fetch is parcelled. Its presence on restore is what sets hasSavedState in
        // onCreate.
        if (pendingTrackItem != null)
        	outState.putParcelable ("GettingTrackInfo", pendingTrackItem);
        
        outState.putString("LastBad7Html", lastTrackHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing. Otherwise only trackInfoScrollY is kept in memory and no scroll key is written.
        if (showingTrackInfo && trackInfoView != null)
        {
	        View scrollView = trackInfoView.findViewById (R.id.scrollview);
	        
	        if (scrollView != null)
	        {
	        	trackInfoScrollY = scrollView.getScrollY ();
	        	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
        
        outState.putString ("TrackInfoTitle", trackInfoTitle);
        outState.putString ("TrackInfoAlbum", trackInfoAlbum);
        outState.putString ("TrackInfoArtist", trackInfoArtist);
        outState.putString ("TrackInfoYear", trackInfoYear);
        outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean ("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean ("NeedRefreshAction", refreshNeeded);
        outState.putBoolean ("PlaylistIsExpandable", gettingTrackInfo);
        outState.putString ("StatusText", statusText);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance ();
	}

    @Override
	public void onRestoreInstanceState (Bundle savedInstanceState)
	{
        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater ();
        
        inflater.inflate (R.menu.radio_list_options_menu, menu);

        MenuItem item;

        // The share item is pinned to the toolbar with the share icon.
        if (showShareAction)
        {
            item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem (R.id.share);

        // The refresh item is kept only for manager-driven playlists. A spinner requested before
        // the menu existed is replayed now that the item can be found.
        if (refreshNeeded)
		{
            refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshInProgress)
				showRefreshProgress ();
		}
		else
		{
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
		}

    	// Calls the base class's three-argument overload with the inflater.
    	return super.onCreateOptionsMenu (inflater, menu, false);
    }

    private void showRefreshProgress()
    {
        // With the menu item present the spinner shows at once. Otherwise refreshInProgress
        // remembers the request for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    private void hideRefreshProgress ()
	{
        // Also clears any deferred request, so a later menu build does not spin.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        
        refreshInProgress = false;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
    	return super.onPrepareOptionsMenu (menu);
    }

    @Override
	protected void onStart ()
	{
		super.onStart ();
		
		// Reads the preferred player type again each time the activity becomes visible.
		sourceType = PodcastPreferences.getPlayerType (this);
        
        // Binds the audio service, passing player type 3. serviceBinding blocks a second bind
        // before onServiceConnected arrives.
        if ( ! serviceBound && ! serviceBinding)
        {
        	serviceBinding = true;
        	
        	Intent intent = new Intent ("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
        	
        	intent.putExtra ("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
        
        	bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so each start registers it exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");

            intentFilter.addAction ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            intentFilter.addAction ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            intentFilter.addAction ("com.mivorio.dev661033.app964542.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver ();
            if (audioServiceReceiver != null)
            	localBroadcastManager.registerReceiver (audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            
            intentFilter.addAction ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver ();
            
            if (setRingtoneReceiver != null)
            	localBroadcastManager.registerReceiver (setRingtoneReceiver, intentFilter);
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction ("com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction ("com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction ("com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction ("com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver ();
            if (playlistManagerReceiver != null)
            	localBroadcastManager.registerReceiver (playlistManagerReceiver, intentFilter);
        }
        
        // Refreshes the controls from an already bound service. The first onStart relies on
        // onServiceConnected instead.
        syncPlaybackUi ();
	}

    @Override
	protected void onRestart ()
	{
		super.onRestart ();

		// For manager-driven playlists, checks what the manager last recorded. EXPANDED triggers a
		// new expansion, and SAVED reloads the file if it is at most a day old.
		if (gettingTrackInfo)
		{
			AdManager.refresh ();

			PlaylistStatus status = Radio257319_PlaylistManager.readStatus (this);

			if (status == PlaylistStatus.EXPANDED)
			{
				reloadPlaylist ();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylist (DateUtils.DAY_IN_MILLIS);
		}
	}

    @Override
	protected void onResume ()
	{
        super.onResume ();
    }

    private boolean isNewTrackHtml (String html)
	{
        // True for any non-null value different from lastTrackHtml. The track-info code passes
        // live-stream URIs, and false makes it show an empty StreamInfo instead of fetching.
        if (html == null || html.equals (lastTrackHtml))
            return false;

		return true;
	}

    @Override
	protected void onStop ()
	{
		super.onStop ();
		
        // Saves the manager-driven playlist when leaving, unless the manager is already saving or
        // expanding.
        if (gettingTrackInfo && ! Radio257319_PlaylistManager.isSavingOrExpanding (this))
            savePlaylist ();

        // A running cache sync is cancelled, since the list it would refresh is going away.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel (true);
            cacheSyncTask = null;
        }

        // Unbinding clears both binding flags, so the next onStart binds afresh.
        if (serviceBound)
        {
            unbindService (audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }


		// The cached view references are dropped so the next use looks them up again.
		trackTitleView = null;
		progressSeekBar = null;

        hideRefreshProgress ();
    }

    @Override
	protected void onUserLeaveHint ()
	{
	}

    @Override
	protected void onPause ()
	{
		super.onPause ();
		
		// Saves the scroll position and playback state on every pause, so updateListAdapter can
		// scroll back to it.
		savePlaybackState ();

		configRetained = false;
	}

    @Override
    protected void onDestroy ()
	{
        // Cancels any track-info fetch and drops the service reference before the activity is
        // destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel (true);
            trackInfoTask = null;
        }
        
        pendingTrackItem = null;
		audioService = null;
		
        super.onDestroy ();
    }

    @Override
	public boolean onOptionsItemSelected (MenuItem item)
    {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

		// Actions that set handled return true. The shuffle cases leave handled false, so
		// super.onOptionsItemSelected also receives them after the mode changes.
		switch (item.getItemId ())
		{
			case R.id.refresh:
			{
				// The scroll position is saved first, so the reloaded list can return to the same
				// row.
				savePlaybackState ();
				reloadPlaylist ();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
			}
			break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode (shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode (shuffleMode, null);
				break;
				
			// The repeat items act only when a playlist exists. Without one they fall through to
			// the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode (repeatMode, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode (repeatMode, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode (repeatMode, null);
					handled = true;
				}
				break;
				
			case R.id.goto_current_track:
			{
                Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();

                handled = true;
			}
			break;

            case R.id.share:
            {
                String displayText = "";
                String originalText = "";

                // While the service has a track, its own now-playing text is shared, with the
                // current item's shareable URI appended. Otherwise the activity's current item is
                // described through getNowPlayingText.
                if (audioService != null && audioService.hasTrack ())
                {
                    String title = audioService.getNowPlayingText ();

                    if (title != null && title.length () > 0 && ! title.equals (getString (R.string.no_track)))
                        originalText = getString (R.string.listening_to, title);

                    AudioItem item1 = audioService.getCurrentItem ();

                    if (item1 != null)
                        if (item1.hasShareableUri ())
                        {
                            if (originalText.length () > 0)
                                originalText += " ";

                            originalText += item1.uri;
                        }

                    displayText = originalText;
                }
                else
                    if (playlist != null && playlist.getCurrentIndex () != -1)
                        originalText = getNowPlayingText (playlist.getCurrentItem ());

                if (displayText == null || displayText.length () == 0)
                    displayText = originalText;

                // If both sources give nothing, the text is "listening to" plus the app name.
                if (displayText == null || displayText.length () == 0)
                    displayText = getString (R.string.listening_to, AppInfo.getAppName (this, appNameRes));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, displayText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                handled = true;
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }

                handled = true;
            }
            break;
        }

		if ( ! handled)
		{
			if (super.onOptionsItemSelected (item))
				return true;

			return false;
		}
		else
			return true;
	}

    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int position)
    {
        // The row position becomes each item's id and the action becomes its group, which
        // onContextItemSelected decodes. Track info is group 6, and groups 1 to 4 are ringtone,
        // notification, alarm and share.
        if (playlist == null || ! playlist.isValidIndex (position))
            return;

        AudioItem track = playlist.getItem (position);

        if (track != null)
        {
            menu.setHeaderTitle (track.title);
            menu.add (6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle (R.string.audio_context_menu_title);

        // The ringtone item needs both the flag and a device that passes the phone check.
        if (ringtoneEnabled && isNonGsmPhone ())
            menu.add (1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationSoundEnabled)
            menu.add (2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmSoundEnabled)
            menu.add (3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareItemEnabled)
            menu.add (4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        // Item ids carry the row position. Items with no id (-1) belong to the superclass.
        int position = item.getItemId ();

        if (position == -1)
            return super.onContextItemSelected (item);

        int group = item.getGroupId ();

        // Track info sets pendingTrackItem and shows the progress dialog, whose onPrepareDialog
        // starts the actual fetch.
        if (group == 6)
        {
            if (playlist != null)
            {
                AudioItem track = playlist.getItem (position);

                if (track != null)
                {
                    track.type.isLiveStream ();
                    pendingTrackItem = track;
                    showDialog (3);
                }
            }

            return true;
        }

        // For the sound groups, the write-settings grant is obtained before the storage
        // permission.
        switch (group)
        {
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings ())
                        requestSetAsSound (1, position);
                    else
                        requestWriteSettings (1, position);

                    return true;
                }
                break;

            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings ())
                        requestSetAsSound (2, position);
                    else
                        requestWriteSettings (2, position);

                    return true;
                }
                break;

            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings ())
                        requestSetAsSound (3, position);
                    else
                        requestWriteSettings (3, position);

                    return true;
                }
                break;

            case 4:
                // Shares one row's description. If getNowPlayingText were to return empty text,
                // the app-name sentence is used instead.
                if (shareItemEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem (position);

                        if (track != null)
                        {
                            String text = getNowPlayingText (track);
                            String displayText = text.length () == 0 ?
                                    getString (R.string.listening_to, AppInfo.getAppName (this, appNameRes)) : text;

                            sendIntent = new Intent (Intent.ACTION_SEND);
                            sendIntent.setType ("text/plain");
                            sendIntent.putExtra (Intent.EXTRA_TEXT, displayText);
                        }
                        else
                            Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
                    }
                    else
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();

                    if (sendIntent != null)
                    {
                        startActivity (sendIntent);
                        return true;
                    }
                }
                break;

            // Download-then-play: a PendingIntent for the audio service plays the track once the
            // download finishes, together with a PendingIntent that reloads the stored playlist.
            case 11:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem (position);

                    if (track != null && track.isDownloadable () && ! track.type.isLiveStream ())
                    {
                        // Every PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise match and
                        // replace each other.
                        int requestCode = IdGenerator.next ();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent ("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra ("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                        playIntent.putExtra ("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                            playIntent.putExtra ("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);

                        playIntent.putExtra ("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257319_PlaylistManager.getKeyPrefix ());

                        if (title != null && ! title.isEmpty ())
                            playIntent.putExtra ("com.mivorio.dev661033.app964542.extra.TITLE", title);

                        Intent loadIntent = Radio257319_PlaylistManager.createLoadIntent (this, STREAM_PLAYLIST_FILENAME);

                        playIntent.putExtra ("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService (this, IdGenerator.next (), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService (this, requestCode, playIntent, 0);

                        // If the system returns no PendingIntent, the download is not queued at
                        // all.
                        if (pendingPlay == null)
                        {
                            Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
                            return true;
                        }

                        // The bound cache service is called directly. Without a binding, the same
                        // request goes to the service as a DOWNLOAD intent.
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload (track.uri, false, true, pendingPlay);
                        else
                        {
                            Intent downloadIntent = new Intent ("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext (), AudioCacheService.class);

                            downloadIntent.putExtra ("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra ("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                            downloadIntent.putExtra ("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService (downloadIntent);
                        }

                        getAnalyticsEventName ();
                        getActivityTitleForAnalytics ();

                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem (position);

                    if (track != null && track.isDownloadable () && ! track.type.isLiveStream ())
                    {
                        // Download only: a bound cache service handles it directly, and otherwise
                        // a DOWNLOAD intent with auto-play off is started.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download (track.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent ("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext (), AudioCacheService.class);

                        downloadIntent.putExtra ("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra ("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                        startService (downloadIntent);

                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service. Otherwise the item falls through and is
                // still reported as handled.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem (position);

                    if (track != null)
                    {
                        audioCacheService.cancelDownload (track.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both start the selected row.
            case 14:
            case 15:
                playTrack (position);

                getAnalyticsEventName ();
                getActivityTitleForAnalytics ();

                return true;

            case 16:
                // Pause and stop act only on the row that is current in the active playlist. Any
                // other row falls through.
                if (audioService != null && playlist != null &&
                    playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay (false);

                    startService (new Intent (audioService.getPauseAction (), null, this, audioService.getClass ()));

                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay (false);

                    startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));

                    return true;
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    // Resetting the current row rewinds the service and clears the cached
                    // progress. Any other row only clears cached progress, which needs a bound
                    // cache service.
                    if (playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay (false);
                        audioService.resetPosition ();

                        if (audioCacheService != null)
                            audioCacheService.setProgress (playlist.getUri (position), 0);

                        changed = true;
                    }
                    else
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress (playlist.getUri (position), 0);
                            changed = true;
                        }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter ();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged ();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem (position);

                    if (track != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache (track.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent ("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null,
                                getApplicationContext (), AudioCacheService.class);

                        deleteIntent.putExtra ("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                        startService (deleteIntent);

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected (item);
        }

        // Recognised groups that fall out of the switch still count as handled.
        return true;
    }

    @Override
	protected void onToolbarSwatchReady (int muted, int accent)
    {
	    // Opaque white means no muted swatch, so the control strip keeps its background.
	    if (muted != 0xffffffff)
	    {
	        toolbarColor = muted;

	        LinearLayout controls = (LinearLayout ) findViewById (R.id.music_controls);

	        if (controls != null)
	            controls.setBackgroundColor (toolbarColor);
	    }

        applyToolbarColor (accent);
	}

    private void applyToolbarColor (int accent)
    {

        // Opaque white as accent means none was given. With a toolbar theme set, the theme's
        // primary colour is used, and otherwise currentColor keeps its previous value.
        if (accent == 0xffffffff)
        {
            int strategy = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);

            if (strategy != 0)
            {
                accent = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, strategy));

                currentColor = accent;
            }
        }
        else
            currentColor = accent;

        accentColor = currentColor;

        // accentColor follows the theme's accent relative to currentColor, and stays equal to
        // currentColor without a toolbar theme.
        int strategy = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);

        if (strategy != 0)
            accentColor = ThemeUtils.getAccentColor (ThemeUtils.loadTheme(this, strategy), currentColor);

        // All transport icons and both text views are tinted with the same currentColor.
        ImageView play = (ImageView ) findViewById (R.id.play);

        if (play != null)
            play.setColorFilter (currentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView ) findViewById (R.id.pause);

        if (pause != null)
            pause.setColorFilter (currentColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView ) findViewById (R.id.track_title);

        if (title != null)
            title.setTextColor (currentColor);

        TextView current = (TextView ) findViewById (R.id.time_current);

        if (current != null)
            current.setTextColor (currentColor);

        ImageView stop = (ImageView ) findViewById (R.id.stop);

        if (stop != null)
            stop.setColorFilter (currentColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setContentView ()
	{
        setContentView (R.layout.audio_main);
    }

	@Override
	protected String getActivityTypeForAnalytics ()
	{
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }

	@Override
	protected String getActivityTitleForAnalytics ()
	{
        return getString (R.string.Radio257319_activity_title);
    }
	
	/**
	 * Static, so every instance of this activity shares these values.
	 */
	private static boolean defaultEnabled = true;
	private static ParentChecker parentChecker = new ParentChecker ();

    @Override
    public String [] getParentClassNamesArray ()
    {
        return getResources ().getStringArray (R.array.activity_000_classes);
    }

	@Override
	protected boolean isParentReachable ()
	{
		return parentChecker.isReachable (Radio257319.this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}
	
	private void showToast (String message)
	{
		// One Toast instance is reused, so rapid mode changes replace its text instead of queuing
		// several toasts. Empty or null messages are skipped.
		if (message != null && message.length () > 0)
		{
			if (toast == null)
				toast = Toast.makeText (Radio257319.this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText (message);
				toast.show ();
			}
		}
	}
	
    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback state. It reports through its Boolean result whether anything
     * changed, and then the list is redrawn. activity must be assigned before execute, because
     * doInBackground dereferences it directly.
     */
    final class CacheSyncTask extends AsyncTask
    {
		Radio257319 activity;
		
        @Override
        protected final Object doInBackground (Object[] params)
        {
        	boolean changed = false;
        	
        	Playlist activityPlaylist = activity.playlist;

            if (activityPlaylist != null)
            {
                if (activity.audioCacheService != null)
                {
                    // Whether cached files may be used, and whether queued items should be
                    // downloaded now.
                    boolean wantDownload = CacheSettings.isCacheEnabled ();
                    boolean prefetch = CacheSettings.isDownloadEnabled ();
                    int trackCount = activityPlaylist.size ();

                    if (activity.audioService != null)
                    {
                        boolean isActive = activity.playlist.isSameAs (activity.audioService.getPlaylist ());
                        // With another playlist active, AudioItem.empty stands in for the current
                        // item, so no row counts as current.
                        AudioItem audioItem = isActive ? activity.audioService.getCurrentItem () : AudioItem.empty ();

                        for (int i = 0; i < trackCount && ! isCancelled (); i++)
                        {
                            AudioItem item = activityPlaylist.getItem (i);

                            if (item != null)
                            {
                                String uri = item.uri;
                                boolean isCurrent = item.isSameAs (audioItem);

                                // Only items the cache service reports as downloaded are checked
                                // against their files.
                                if (activity.audioCacheService.isDownloaded (uri))
                                {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem (uri);

                                    // A flagged entry loses its flag when caching is off or its
                                    // file name is empty or missing on disk. An unflagged
                                    // DOWNLOADED entry is flagged when usable and reset to NONE
                                    // otherwise.
                                    if (cacheItem.cached)
                                    {
                                        boolean useCache = wantDownload &&
                                                           activity.audioCacheService != null &&
                                                           cacheItem.fileName != null && cacheItem.fileName.length () > 0 &&
                                                           new File (activity.audioCacheService.getCachePath (cacheItem.fileName)).exists ();

                                        if ( ! useCache)
                                        {
                                            activity.audioCacheService.setFlag (uri, false);
                                            changed = true;
                                        }
                                    }
                                    else
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                        {
                                            boolean useCache = wantDownload &&
                                                               activity.audioCacheService != null &&
                                                               cacheItem.fileName != null && cacheItem.fileName.length () > 0 &&
                                                               new File (activity.audioCacheService.getCachePath (cacheItem.fileName)).exists ();

                                            if (useCache)
                                                activity.audioCacheService.setFlag (uri, true);
                                            else
                                                activity.audioCacheService.setStatus (uri, CacheItem.CacheState.NONE);

                                            changed = true;
                                        }

                                    CacheItem.CacheState cacheState = cacheItem.state;

                                    // Queued items are downloaded when prefetch is on, unless they
                                    // are live streams. PLAYING or STREAMING marks left on items
                                    // that are not the active current track become STOPPED.
                                    if (prefetch && cacheState == CacheItem.CacheState.QUEUED)
                                    {
                                        if (item.isDownloadable () && ! item.type.isLiveStream ())
                                            activity.audioCacheService.download (item.uri);
                                    }
                                    else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                              cacheState == CacheItem.CacheState.STREAMING) && (! isActive || ! isCurrent))
                                    {
                                        activity.audioCacheService.setStatus (uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                                // The current track's cache state mirrors the service: STREAMING
                                // or PLAYING while playing, PAUSED while paused. When stopped,
                                // nothing is written.
                                if (isActive && isCurrent)
                                {
                                    CacheItem.CacheState state = null;
                                    boolean set = false;

                                    if (activity.audioService.isPlaying ())
                                    {
                                        if (activity.audioService.isStreaming ())
                                            state = CacheItem.CacheState.STREAMING;
                                        else
                                            state = CacheItem.CacheState.PLAYING;

                                        set = true;
                                    }
                                    else
                                        if (activity.audioService.isPaused ())
                                        {
                                            state = CacheItem.CacheState.PAUSED;
                                            set = true;
                                        }

                                    if (set)
                                    {
                                        activity.audioCacheService.setStatus (uri, state);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Without a bound audio service only the file checks run, and no playback
                        // states are touched.
                        for (int i = 0; i < trackCount && ! isCancelled (); i++)
                        {
                            AudioItem item = activityPlaylist.getItem (i);

                            if (item != null)
                            {
                                String uri = item.uri;

                                if (activity.audioCacheService.isDownloaded (uri))
                                {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem (uri);

                                    if (cacheItem.cached)
                                    {
                                        boolean useCache = wantDownload &&
                                                           activity.audioCacheService != null &&
                                                           cacheItem.fileName != null && cacheItem.fileName.length () > 0 &&
                                                           new File (activity.audioCacheService.getCachePath (cacheItem.fileName)).exists ();

                                        if ( ! useCache)
                                        {
                                            activity.audioCacheService.setFlag (uri, false);
                                            changed = true;
                                        }
                                    }
                                    else
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                        {
                                            boolean useCache = wantDownload &&
                                                               activity.audioCacheService != null &&
                                                               cacheItem.fileName != null && cacheItem.fileName.length () > 0 &&
                                                               new File (activity.audioCacheService.getCachePath (cacheItem.fileName)).exists ();

                                            if (useCache)
                                                activity.audioCacheService.setFlag (uri, true);
                                            else
                                                activity.audioCacheService.setStatus (uri, CacheItem.CacheState.NONE);

                                            changed = true;
                                        }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                if (activity.audioCacheService != null)
                {

                }
            }

            return new Boolean (changed);
        }

        @Override
        protected final void onCancelled ()
        {
        }

        @Override
        protected final void onPostExecute (Object result)
        {
            Boolean changed = (Boolean ) result;
            
            // A cancelled task never redraws, even if it changed cache records before the cancel.
            if ( ! isCancelled () && changed.booleanValue ())
            {
                if (activity.recyclerView != null)
                {
                	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter ();
                	
                	if (adapter != null)
                		adapter.notifyDataSetChanged ();
                }
            }
        }
    }
	
	/**
	 * Cancelled and set to null in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
    
    /**
     * Registered for the ringtone service's success and error broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			
			if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals (action))
			{
			}
			else
                if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals (action))
                {

                }
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the playlist manager's results and installs the delivered playlist as the
     * activity's own.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			
            if ("com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
			{
				// Decided before the playlist is replaced, by comparing the service's playlist
				// with the old one. A service without a playlist also qualifies.
				boolean shouldPlay = false;

                if (audioService != null &&
                    (audioService.getPlaylist () == null || audioService.getPlaylist ().isSameAs (playlist)))
                    shouldPlay = true;
				
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode ();
                // The delivered playlist comes from the manager's static slot. Its repeat mode is
                // reset to OFF and its shuffle mode taken from preferences.
                Playlist loaded = Radio257319_PlaylistManager.getSharedPlaylist ();
				
				if (loaded != null)
				{
					playlist = loaded;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs before the adapter update, so the new list shows
					// the service's current track. savePlaylist then writes the adopted playlist
					// back through the manager.
					syncServicePlaylist (playlist);

					updateListAdapter ();

					savePlaylist ();

					if (shouldPlay)
					{
						audioService.setPlaylist (playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi ();
					
	                // A service paused on this playlist gets the blinking time display, as in
	                // onServiceConnected.
	                if (audioService != null && isPlaybackActive () && audioService.getState () == AudioService.PlaybackState.Paused)
	                {
	                    if (blinkTimer != null)
	                        blinkTimer.start ();
	                }
				}
			}
			else
			{
                if ("com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
				{
					// No stored playlist could be loaded, so a fresh one is expanded from
					// resources.
					reloadPlaylist ();
				}
				else
                    if ("com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
					{
						// Installed like PLAYLIST_LOADED, but without saving, since the expand
						// intent already asked the manager to save, and the refresh spinner is
						// hidden.
						boolean shouldPlay = false;

                        if (audioService != null &&
                            (audioService.getPlaylist () == null || audioService.getPlaylist ().isSameAs (playlist)))
                            shouldPlay = true;

						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
						Playlist.ShuffleMode shuffleMode = getShuffleMode ();
						Playlist loaded = Radio257319_PlaylistManager.getSharedPlaylist ();

						if (loaded != null)
						{
							playlist = loaded;

							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;

							syncServicePlaylist (playlist);

							updateListAdapter ();

							if (shouldPlay)
							{
								audioService.setPlaylist (playlist);
								audioService.playerType = 3;
							}
						}
						
						hideRefreshProgress ();
					}
					else
                        if ("com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
						{

						}
						else
                            if ("com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.broadcast.ERROR".equals (action))
							{
                                // The STATUS extra names a PlaylistStatus constant. Only an
                                // expansion error hides the spinner, and load and save errors
                                // change nothing here.
                                String value = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                                PlaylistStatus status = null;
								
								if (value != null)
									status = PlaylistStatus.valueOf (value);
								
								if (status != null)
									switch (status)
									{
                                        case ERROR_SAVING:
                                        case ERROR_LOADING:
                                            break;

                                        case ERROR_EXPANDING:
                                        {
                                            hideRefreshProgress ();
                                        }
                                        break;
                                        default:
                                            break;
									}
							}
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private void syncServicePlaylist (Playlist loaded)
    {
        // Hands a freshly delivered playlist to the service while keeping its place. If the
        // service plays an unrelated playlist, it is left untouched.
        if (audioService == null || loaded == null)
            return;

        Playlist current = audioService.getPlaylist ();

        if (current != null)
        {
            // Called before the comparisons below.
            Playlist.ensureInitialized ();

            // When the playlists differ, the service's current item is located in the loaded one.
            // The service's index is trusted only if its item still matches, then the item itself,
            // then its URI. For example, index 4 holding a different item but indexOf finding it
            // at 2 makes 2 current.
            if ( ! current.matches (playlist))
            {
                if ( ! current.isSameAs (loaded))
                    return;

                int index = current.getCurrentIndex ();

                if (index == -1 || ! AudioItem.areSame (current.getItem (index), audioService.getCurrentItem ()))
                {
                    AudioItem item = audioService.getCurrentItem ();

                    if (item != null)
                    {
                        index = loaded.indexOf (item);

                        if (index == -1)
                            // Try matching by URI.
                            index = loaded.indexOfUri (item.uri);
                    }
                    else
                        index = -1;
                }

                // An index that is still -1 or out of range leaves the loaded playlist's current
                // index unchanged.
                if (loaded.isValidIndex (index))
                    loaded.setCurrentIndex (index);
            }

            // The service's playback state is copied whenever it already had a playlist, before
            // the loaded one replaces it.
            loaded.playbackState = audioService.getState ();
        }

        audioService.setPlaylist (loaded);
        audioService.playerType = 3;
    }
	
	protected void updateListAdapter ()
	{
        // Creates the adapter on first use and repoints it afterwards, then scrolls to the row
        // saved by savePlaybackState.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter () == null)
            recyclerView.setAdapter (new PlaylistAdapter (this, this, this,
                    playlist, R.layout.audio_list_row_radio257319));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter ) recyclerView.getAdapter ();
			
			if (adapter != null)
				adapter.setPlaylist (playlist);
		}

		SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			int index = prefs.getInt ("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition (index);
		}

		// Applies the same one-time auto-play rule as onServiceConnected. Whichever of the two
		// runs first with both a playlist and a service consumes the request.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
                boolean servicePlaylistActive = playlist.isSameAs (audioService.getPlaylist ());

                if (audioService.isStopped () || (audioService.isPaused () && ! servicePlaylistActive))
                    playTrack (autoPlayTrack);

                autoPlayTrack = -1;
			}
			else
                if ( ! autoPlayPending)
                    return;
                else
                {
                    boolean servicePlaylistActive = playlist.isSameAs (audioService.getPlaylist ());

                    if (audioService.isStopped () || (audioService.isPaused () && ! servicePlaylistActive))
                        playTrack (0);
                }

            autoPlayPending = false;
		}
	}

    private void playTrack (int pos)
	{
        // The index is set before the item is read, so the service receives a playlist already
        // positioned on pos.
        if (playlist != null)
            playlist.setCurrentIndex (pos);

        PlaylistAdapter adapter = (PlaylistAdapter ) recyclerView.getAdapter ();
        // The item is read through the adapter. With no adapter, or an out-of-range position it
        // cannot resolve, nothing is sent to the service.
        AudioItem item = adapter != null ? adapter.getItem (pos) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist (playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay (false);

            Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());

            intent.putExtra ("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", pos);

            startService (intent);

			// Dropping the title view makes the next syncPlaybackUi look it up again and write the
			// new now-playing text.
			trackTitleView = null;

			// If not bound yet, binds with the same play intent, and onServiceConnected refreshes
			// the controls.
			if ( ! serviceBound)
	        {
	        	serviceBinding = true;
	            bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	        }
	        else
	        	syncPlaybackUi ();
		}
	}

	private SharedPreferences getAudioPreferences ()
	{
		// Shared audio preferences file, holding the shuffle and repeat modes, separate from the
		// per-activity preferences.
		return getSharedPreferences (AUDIO_PREFERENCES, MODE_PRIVATE);
	}

	private void syncPlaybackUi ()
	{
		if (audioService != null)
		{
			// Nothing is refreshed unless the service plays this playlist.
			if (isPlaybackActive ())
			{
				if (audioService.hasTrack ())
				{
                    // The title is written only when the view reference is null, which playTrack
                    // and onStop arrange.
                    if (trackTitleView == null)
                        setTrackTitle (audioService.getNowPlayingText ());

                    int currentOffset = audioService.getPosition ();

					// A position of -1 from the service means none is known and shows as 0:00.
					setCurrentTime (currentOffset == -1 ? "0:00" : TimeFormatter.format (currentOffset));

					// While playing, progressUpdater is scheduled one second out and keeps itself
					// going.
					if (audioService.isPlaying ())
						if (timeCurrentView != null)
							timeCurrentView.postDelayed (progressUpdater, 1000);
				}
				else
					setCurrentTime ("0:00");

				updatePlaybackButtons (audioService.isPlaying ());
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing, and stops rescheduling once it is
	 * not. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable ()
	{
        @Override
        public void run ()
		{
			if (audioService != null)
			{
				if (progressSeekBar != null)
				{
                    int currentOffset = audioService.getPosition ();

					if (currentOffset != -1)
					{
						progressSeekBar.setProgress (currentOffset);
						setCurrentTime (TimeFormatter.format (currentOffset));
					}
					else
					{
						progressSeekBar.setProgress (currentOffset);
						setCurrentTime ("0:00");
					}
					
					if (audioService.isPlaying ())
						progressSeekBar.postDelayed (progressUpdater, 1000);
				}
				else
				{
                    int currentOffset = audioService.getPosition ();

					if (currentOffset != -1)
						setCurrentTime (TimeFormatter.format (currentOffset));
					else
						setCurrentTime ("0:00");

					if (audioService.isPlaying ())
						timeCurrentView.postDelayed (progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onItemClick (int position)
	{
		// Negative positions from the adapter are ignored.
		if (position < 0)
			return;

		playTrack (position);
		
        getAnalyticsEventName ();
        getActivityTitleForAnalytics ();
    }

	private static String getAnalyticsEventName ()
	{
        // Always returns "radio_event".
        return "Radio".toLowerCase () + "_event";
    }

    /**
     * -1 means no track was requested by the launch intent.
     */
    private int autoPlayTrack = -1;

    /**
     * Carries the track captured when the stream query started, so a later change to
     * pendingTrackItem cannot mix up the result.
     */
    final class StreamInfoListener implements TrackInfoTaskListener
    {
        private final AudioItem requestingTrack;

        StreamInfoListener (AudioItem requestingTrack)
        {
            this.requestingTrack = requestingTrack;
        }

        @Override
        public void onTrackInfo (StreamInfo info)
        {
            showTrackInfo (requestingTrack, info);
        }
    }

    final class TrackInfoListener implements TrackInfoCallback
    {
        private final AudioItem requestingTrack;

        TrackInfoListener (AudioItem requestingTrack)
        {
            this.requestingTrack = requestingTrack;
        }

        @Override
        public void onTrackInfo (final TrackInfo info)
        {
            // Fetch state is cleared immediately on the calling thread, and the dialog swap is
            // posted to the main thread.
            trackInfoTask = null;
            pendingTrackItem = null;

            if (mainHandler != null)
                mainHandler.post (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        removeDialog (3);

                        // A null result falls back to the track's own fields. The description
                        // always comes from the track.
                        trackInfoTitle = info != null ? info.title : requestingTrack.title;
                        trackInfoArtist = info != null ? info.artist : requestingTrack.artist;
                        trackInfoAlbum = info != null ? info.album : requestingTrack.album;
                        trackInfoYear = info != null ? info.year : requestingTrack.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = requestingTrack.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        // Replaces progress dialog 3 with info dialog 2, whose onPrepareDialog
                        // fills its sections.
                        showDialog (2);
                    }
                });
        }
    }

    final class AssetFailureRunnable implements Runnable
    {
        private final AudioItem requestingTrack;

        AssetFailureRunnable (AudioItem requestingTrack)
        {
            this.requestingTrack = requestingTrack;
        }

        @Override
        public void run ()
        {
            // Tells the user the asset's info could not be read and removes the progress dialog.
            String message = getString (R.string.error_getting_track_info, requestingTrack.title);
            Toast.makeText (Radio257319.this, message, Toast.LENGTH_LONG).show ();

            removeDialog (3);
        }
    }

    final class ClearTrackInfoRunnable implements Runnable
    {
        @Override
        public void run ()
        {
            // Dismisses the progress dialog when there is no track to fetch.
            removeDialog (3);
        }
    }
    
    private void showTrackInfo (final AudioItem requestingTrack, final StreamInfo info)
    {
        // Mirrors TrackInfoListener for live streams: state is cleared at once, and the dialogs
        // are swapped on the main thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null)
            mainHandler.post (new Runnable ()
            {
                @Override
                public void run ()
                {
                    removeDialog (3);

                    setTrackInfo (requestingTrack, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog (2);

                    isNewTrackHtml (requestingTrack.uri);
                }
            });
    }

    private void setTrackInfo (AudioItem requestingTrack, StreamInfo info)
    {
        String shoutcast;

        // A real result puts the song under the station title after a blank line. For example,
        // "Station" and "Tune" give "Station", an empty line, then "Tune".
        if (info != null && info != StreamInfo.empty ())
        {
            String br = System.getProperty ("line.separator");

            trackInfoTitle = info.getSongTitle ().length () > 0 ?
                             requestingTrack.title + br +
                             br +
                             info.getSongTitle () :
                             requestingTrack.title;

            // Five lines: online or offline status, current and unique listeners, peak, maximum,
            // and bitrate.
            shoutcast = getString (info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + br +
                        getString (R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br +
                        getString (R.string.metadata_peak_listeners, info.peakListeners) + br +
                        getString (R.string.metadata_max_listeners, info.maxListeners) + br +
                        getString (R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = requestingTrack.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied, so the info dialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = requestingTrack.description;
    }

    private void savePlaylist ()
    {
        Intent intent = new Intent ("com.mivorio.dev661033.app964542.Radio257319.PlaylistManager.action.SAVE", null, this, Radio257319_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", STREAM_PLAYLIST_FILENAME);

        // The playlist is published to the shared slot before the SAVE intent is started.
        Radio257319_PlaylistManager.setSharedPlaylist(playlist);

        startService (intent);
    }

    private static final String AUDIO_PREFERENCES = "com.mivorio.dev661033.app964542.AudioActivity";
	
    /**
     * Created when the activity is constructed, on the main thread. Task callbacks post dialog
     * changes through it.
     */
    private final Handler mainHandler = new Handler ();

    @Override
    protected Dialog onCreateDialog (int id)
	{
		switch (id)
		{
			case 2:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);

                AlertDialog alert = new AlertDialog.Builder (this).setTitle (R.string.audio_context_menu_track_info).setView (trackInfoView).
                    setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener ()
				{
                    @Override
                    public void onClick (DialogInterface dialog, int which)
					{
						// Both dismissing paths clear the flag, so the dialog is not refilled
						// after re-creation.
						showingTrackInfo = false;

					}
				}).setOnCancelListener (new DialogInterface.OnCancelListener ()
				{
					@Override
					public void onCancel (DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create ();

				return alert;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog (this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate (true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and forgets the track.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
		}

		return super.onCreateDialog (id);
	}

    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog (id, dialog);
		
		// Fills dialog 2 only while showingTrackInfo is true. Each section's heading, line and
		// text are hidden together when its value is null or empty.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView ) trackInfoView.findViewById (
						R.id.title_text);
				
				// An empty title shows the track_has_no_title string.
				if (titleText != null)
					titleText.setText (trackInfoTitle != null && trackInfoTitle.length () > 0 ?
							trackInfoTitle :
								getString (R.string.track_has_no_title));
				
				View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
				View artistLine = trackInfoView.findViewById (R.id.artist_line);
				TextView artistText = (TextView ) trackInfoView.findViewById (R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length () > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility (View.VISIBLE);
					
					if (artistLine != null)
						artistLine.setVisibility (View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText (trackInfoArtist);
						artistText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
                    if (artistHeading != null)
                        artistHeading.setVisibility (View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility (View.GONE);

                    if (artistText != null)
                        artistText.setVisibility (View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById (R.id.album_heading);
				View albumLine = trackInfoView.findViewById (R.id.album_line);
				TextView albumText = (TextView ) trackInfoView.findViewById (R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility (View.VISIBLE);
					
					if (albumLine != null)
						albumLine.setVisibility (View.VISIBLE);
					
					if (albumText != null)
					{
						albumText.setText (trackInfoAlbum);
						albumText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
                    if (albumHeading != null)
                        albumHeading.setVisibility (View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility (View.GONE);

                    if (albumText != null)
                        albumText.setVisibility (View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById (R.id.year_heading);
				View yearLine = trackInfoView.findViewById (R.id.year_line);
				TextView yearText = (TextView ) trackInfoView.findViewById (R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length () > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility (View.VISIBLE);
					
					if (yearLine != null)
						yearLine.setVisibility (View.VISIBLE);
					
					if (yearText != null)
					{
						yearText.setText (trackInfoYear);
						yearText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
                    if (yearHeading != null)
                        yearHeading.setVisibility (View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility (View.GONE);

                    if (yearText != null)
                        yearText.setVisibility (View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
				TextView shoutcastText = (TextView ) trackInfoView.findViewById (R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility (View.VISIBLE);
					
					if (shoutcastLine != null)
						shoutcastLine.setVisibility (View.VISIBLE);
					
					if (shoutcastText != null)
					{
						shoutcastText.setText (trackInfoShoutcast);
						shoutcastText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility (View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility (View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility (View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById (R.id.description_line);
				TextView descriptionText = (TextView ) trackInfoView.findViewById (
						R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length () > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility (View.VISIBLE);
					
					if (descriptionLine != null)
						descriptionLine.setVisibility (View.VISIBLE);

					if (descriptionText != null)
					{
						descriptionText.setText (trackInfoDescription);
						descriptionText.setVisibility (View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView ) trackInfoView.findViewById (
								R.id.scrollview);
						
						if (scrollView != null)
						{
							// The scroll is restored after layout through post, so the scroll view
							// already has its content height.
							scrollView.post (new Runnable ()
							{                
								@Override
								public void run ()
								{
									scrollView.scrollTo (0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility (View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility (View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility (View.GONE);
				}
			}
		}
		else
		if (id == 3)
		{
			// Preparing dialog 3 starts the fetch for pendingTrackItem.
			AudioItem requestingTrack = pendingTrackItem;
			
			if (requestingTrack != null)
			{
				// A live stream is queried with StreamInfoTask only when isNewTrackHtml accepts
				// its URI. Otherwise the info dialog opens straight away with an empty StreamInfo.
				if (requestingTrack.type.isLiveStream ())
				{
					if (isNewTrackHtml (requestingTrack.uri))
					{
						pendingTrackItem = requestingTrack;

                        StreamInfoListener streamInfoListener =
                        		new StreamInfoListener (requestingTrack);
                        StreamInfoTask task =
                        		new StreamInfoTask (streamInfoListener);

		                trackInfoTask = task;
						task.execute (requestingTrack.uri);
					}
					else
						showTrackInfo (requestingTrack, StreamInfo.empty ());
				}
				else
				{
					pendingTrackItem = requestingTrack;

                    TrackInfoListener trackInfoListener =
                    		new TrackInfoListener (requestingTrack);

                    // Bundled assets are read locally from a file descriptor, and any other track
                    // is read by RemoteMetadataTask.
                    if (requestingTrack.isAsset ())
                    {
                        AssetMetadataTask task =
                        		new AssetMetadataTask (trackInfoListener);

                        trackInfoTask = task;

                        try
						{
                            String name = requestingTrack.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset tracks live under the playlist folder when it is non-empty,
                            // for example folder "a" and name "b.mp3" give "a/b.mp3".
                            String path = folder != null && ! "".equals (folder) ? folder + "/" + name : name;

                            // openFd throws an IOException when the path is missing and cannot
                            // open compressed assets, which leads to the catch below.
                            task.execute (getAssets ().openFd (path));
						}
						catch (IOException e)
						{
							e.printStackTrace ();
                            // The failure clears the fetch state and posts a toast together with
                            // the dismissal of the progress dialog.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (mainHandler != null)
                            	mainHandler.post (new AssetFailureRunnable (requestingTrack));
						}
					}
					else
					{
	                    RemoteMetadataTask task =
	                    		new RemoteMetadataTask (trackInfoListener);

		                trackInfoTask = task;

		                task.execute (requestingTrack.uri);
					}
				}
			}
			else
			{
				// With no track to fetch, removal of the dialog is posted, so it happens after
				// onPrepareDialog returns.
				if (mainHandler != null)
					mainHandler.post (new ClearTrackInfoRunnable ());
			}
		}
	}
}
