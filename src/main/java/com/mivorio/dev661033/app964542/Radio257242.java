/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist comes either straight from resource arrays or from
 * the Radio257242_PlaylistManager service. onStart binds the audio service and registers three
 * local broadcast receivers, and onStop undoes both, so service state reaches the screen only
 * between those calls, through the receivers and the audioConnection callback. Playlist loads and
 * expansions are requests sent with startService; the result comes back as a PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast, with the playlist handed over through the manager's static shared
 * slot. The activity also runs the track-info dialogs, sharing, and a permission flow for making a
 * track a system sound.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own listener for the control buttons and is passed three times to
 * PlaylistAdapter in refreshList, once as context and once for each adapter listener interface, so
 * row taps and row context menus come back to onItemClick and onCreateItemContextMenu here.
 */
public class Radio257242
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * The adapter is created lazily by refreshList, so code that calls getAdapter() must allow for
	 * null before the first playlist arrives.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Both colours start as this default and are replaced by applyToolbarTheme, which onCreate
	 * calls and onToolbarSwatchReady calls again.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private int swatchColor;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * An index of -1 means no explicit track was requested. Both autoplay fields are set only on a
	 * fresh launch in onCreate. They are consumed once, by whichever of the audioConnection
	 * callback or refreshList runs first with both a playlist and a bound service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * needRefresh decides whether the refresh menu item is kept, and progressWhenReady remembers
	 * that the refresh animation was asked for before the menu existed. Both, and
	 * playlistExpandable, survive recreation through the saved instance state.
	 */
	private boolean needRefresh;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	private boolean progressWhenReady;

	/**
	 * These flags gate the context menu items added in onCreateItemContextMenu and the share
	 * action in onCreateOptionsMenu. onContextItemSelected checks them again, so a group whose
	 * flag is off is swallowed rather than acted on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	/**
	 * Read from PodcastPreferences on every onStart; the intents and calls in this class pass the
	 * literal 3 as the player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	private CacheLoader pendingTask;

	/**
	 * serviceBindRequested stops a second bindService while a bind is already pending.
	 * serviceBound becomes true only in onServiceConnected. onStop clears both after unbinding, so
	 * the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	private boolean blinkState = false;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Runs on each connection to the audio service. It reconciles this screen's playlist with the
	 * one the service already holds, then fires any pending launch autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// serviceRef is dereferenced with get(), so audioService may come out null; the code
			// below checks for that before using it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null)
			{
				// A paused service restores no time updates, so the blinker is restarted to flash
				// the elapsed time as the paused indicator.
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
						if (blinker != null)
							blinker.start();
				}
			}

			if (playlist == null || audioService == null)
				return;

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() != 0)
			{
				// The same playlist in the service already carries the live current index and
				// playback state, so the service's instance replaces ours and is pushed into the
				// adapter. A different non-empty service playlist is left in place here, and this
				// screen does not take over playback.
				if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
			}
			else
			{
				// An empty or absent service playlist is replaced by this screen's playlist so
				// that play requests have something to index into.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}

			// An explicit track from the launch intent wins over the generic first-track autoplay.
			// Both flags are cleared so autoplay fires at most once per launch, whichever of this
			// callback or refreshList gets there first. As in refreshList, it plays only when the
			// service is stopped, or paused on a different playlist.
			boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
			if (autoPlayTrack >= 0)
			{
				if (canAutoPlay)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				if (canAutoPlay)
					playTrack(0);
				autoPlayPending = false;
			}
		}

		// Only the flag is cleared; the audioService reference stays set until onDestroy, and
		// other code checks it for null, not serviceBound.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is pointed at its cache file and asked to prefetch this
	 * screen's cache. On disconnect any pendingTask is dropped along with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.prefetchCache("Radio257242_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Track-info dialog state. These fields are written by fillTrackInfo, read by onPrepareDialog,
	 * and carried across recreation through onSaveInstanceState and onCreate.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose information is being fetched while dialog 3 is up. It is saved to the bundle,
	 * and on restore onCreate takes its presence as a sign that a lookup was in progress.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	TrackInfoTask infoTask;
	/**
	 * The URL compared by isNewHtml. When it matches, a live stream's info is not fetched and
	 * empty info is shown at once. It is volatile because background tasks may touch it.
	 */
	volatile String lastBadHtml;

	/**
	 * Each tick flips the time view between visible and invisible, so the elapsed time flashes
	 * while playback is paused. Every caller that stops the blinker sets the view back to visible,
	 * because stopping can leave it hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Info-task callbacks post their dialog work through this handler, so removeDialog and
	 * showDialog run on the thread that created the activity.
	 */
	private final Handler handler = new Handler();
	private MenuItem refreshItem;
	private int lastRotation = -1;

	/**
	 * A single Toast is reused by showToast, so a quick series of repeat or shuffle changes
	 * replaces the message on screen instead of queueing several.
	 */
	private Toast toast = null;

	int appNameRes = -1;

	private static boolean rememberChoice = true;

	/**
	 * -1 in both fields means no sound action is waiting. They hold the sound type (1 ringtone, 2
	 * notification, 3 alarm) and the list position while a permission dialog or the system
	 * settings screen is open, and are cleared on every outcome.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionArg = -1;

	/**
	 * Updates the controls from the audio service's local broadcasts. Every action is ignored
	 * unless the service currently holds this screen's playlist, so another screen's playback
	 * never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				// Enum.valueOf throws when the extra is missing or names no PlaybackState
				// constant, so the service must always send a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// Preparing is a fresh track: the title comes from the service, the pause
					// button is shown, any pause blink stops with the time left visible, and
					// progress restarts at 0:00.
					case Preparing:
					{
						// Set the track name
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						setPlayPauseVisible(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (progressBar != null)
							progressBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						// onStop nulls progressBar, so it is looked up again here before
						// resetting.
						if (progressBar == null)
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						if (progressBar != null)
							progressBar.setProgress(0);
						setCurrentTimeText("0:00");
						setPlayPauseVisible(false);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked on stop unless it is already the "no track" text,
						// which stays on screen.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						setPlayPauseVisible(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused shows the play button and starts the blinking time; it is the last
					// case, so no break is needed.
					case Paused:
					{
						setPlayPauseVisible(false);
						if (blinker != null)
							blinker.start();
					}
				}

				// The row views show playback state too, so every state change redraws the whole
				// list.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
			else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 and drives both the seek bar and the time text;
				// without a seek bar only the text changes.
				if (progressBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			}
			else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text becomes the "no track" string. While stopped, other
				// text is replaced with an empty title unless the "no track" text is already
				// showing.
				String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
			{
				// Error messages from the service take the title slot; a missing message leaves
				// the title unchanged.
				String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	/**
	 * Receives the results of the load, expand and save requests sent to
	 * Radio257242_PlaylistManager. The playlist itself is read from the manager's static shared
	 * slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because after the swap the check
				// would compare the service against the new playlist. A service with no playlist
				// counts as in sync.
				boolean sync = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Repeat and shuffle are reapplied to the incoming playlist: repeat from
				// getRepeatMode, shuffle from the saved preference, so a reloaded file cannot
				// bring back stale modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// A null shared playlist makes the broadcast a no-op.
				Playlist p = Radio257242_PlaylistManager.getSharedPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					// Only a load is saved from here; an expansion asks the manager to save by
					// itself through SAVE_AFTER_EXPANDING in expandPlaylist.
					savePlaylist();

					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							if (blinker != null)
								blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Need to expand
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case, except that the playlist is not saved here and the
				// refresh animation is stopped even when no playlist came back.
				boolean sync = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist p = Radio257242_PlaylistManager.getSharedPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();

					if (sync)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This local shadows the statusText field; the value is a PlaylistStatus name, and
				// valueOf throws if the extra names none.
				String statusText = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for the two results of SetRingtoneService, which setItemAsSound starts; both
	 * branches currently take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Copies the service's live position and state into a freshly loaded playlist, then hands that
	 * playlist to the service. If the service playlist matches the current playlist, only the
	 * playback state is copied. If it does not match and also has a different identity, the method
	 * returns without touching the service. Otherwise the current index is found in the loaded
	 * playlist and set there.
	 */
	private void syncWithService(Playlist loaded)
	{
		if (audioService != null && loaded != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// The audio service has a current playlist

				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist))
				{
					// ... and it's not the one that's listed in
					// PlaylistManager

					if (!servicePlaylist.isSameAs(loaded))
						return;

					// ... but they have the same ID so we need
					// to update the status

					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// is actually playing. Otherwise the loaded list is searched by item and then
					// by URI; for example, a re-expanded list with the playing stream moved from
					// row 3 to row 5 ends up with index 5 found by URI.
					if (index == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Try comparing the current audio item to items in
						// the playlist

						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = loaded.indexOf(item);
							if (index == -1)
								index = loaded.indexOfUri(item.uri);
						}
						else
							index = -1;
					}

					// Set the current track in the loaded playlist to match
					// the same track in the current playlist

					if (loaded.isValidIndex(index))
						loaded.setCurrentIndex(index);
				}

				// Set the playback state in the now-loaded playlist
				// to match the current state of the audio service

				loaded.playbackState = audioService.getState();
			}

			// Reached both when the service had no playlist and after reconciling one, so the
			// service always ends up holding the loaded instance.
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

	/**
	 * Builds the controls and the list, restores dialog and refresh state, captures launch
	 * autoplay, then either builds the playlist locally or asks the playlist manager for it.
	 * Service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257242_activity_title);

		// The stub is replaced by the radio control layout. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View controlsView = musicControls.inflate();
			if (controlsView == null)
				musicControls.setVisibility(View.GONE);
		}

		// The buttons are looked up once and wired to onClick; setPlayPauseVisible repeats the
		// lookup later if they are still null.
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

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameRes(this);

		// Set when a track-info lookup was interrupted by recreation, which makes the playlist
		// load accept any cache age.
		boolean triedShoutcast = false;

		// Only present after recreation. Restoring the title here also restores statusText, which
		// the receivers compare against the "no track" string.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				triedShoutcast = true;
			}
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		boolean fromNotification = false;
		if (activityIntent != null)
		{
			// An explicit autoplay track is honoured only on a fresh launch; after recreation it
			// stays -1 so rotating the screen does not restart a track.
			autoPlayTrack = savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}

		// Generic first-track autoplay is also skipped when the screen is opened from the playback
		// notification, since something is already playing.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its saved file. The
		// maximum age is 0 when a track-info dialog is showing or pending, otherwise 86400000 ms,
		// which is 24 × 60 × 60 × 1000, one day.
		if (!Radio257242_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio257242_track_types, R.array.Radio257242_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				loadPlaylist(showingTrackInfo || triedShoutcast ? 0L : 86400000L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with the class name as its id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio257242/radio_playlist_964542_661033_257242";
				Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Radio257242_track_files,
					R.array.Radio257242_track_titles, R.array.Radio257242_track_descriptions,
					R.array.Radio257242_track_types);
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = getPlaylistMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.id = getClass().getName();
				playlist = withTracks.build();
				refreshList();
			}
		}
		else
		{
			// The manager is already busy, so the result will arrive as a broadcast once onStart
			// registers the receiver. On a fresh launch the expandable flag is computed here;
			// after recreation it came from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257242_track_types, R.array.Radio257242_track_files);
				needRefresh = playlistExpandable;
			}

			// The menu does not exist yet during onCreate, so this only sets progressWhenReady,
			// and onCreateOptionsMenu starts the animation later.
			if (Radio257242_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAd);

		// Rotation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The rotation at creation is stored in lastRotation.
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyToolbarTheme to take the text colour from the toolbar theme, not from a
		// swatch.
		applyToolbarTheme(-1);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Lower-cases the type and adds the suffix, giving "radio_event".
	 */
	private static String getEventName()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Radio".toLowerCase());
		sb.append("_event");
		return sb.toString();
	}

	/**
	 * One static checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker themeChecker =
		new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257242_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		// Set this to false if you don't want a toolbar on this page,
		// even if Appearance Settings have toolbars enabled
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// This should return the parents array that's defined in the metadata resources
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, along with the
	 * playlist's state name and current index. refreshList reads listIndex back to restore the
	 * scroll.
	 */
	private void savePosition()
	{
		if (layoutManager == null)
			return;

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1)
			position = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putInt("listIndex", position);
				if (playlist != null)
				{
					edit.putString("playerState", playlist.playbackState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * Binds the audio service and registers three local receivers. Each receiver is created only
	 * when its field is null, and onStop nulls them, so a stop followed by a start registers them
	 * again without duplicates.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is re-read each time the screen becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and player type 3; the connection result
		// arrives later in audioConnection.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent service = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this,
				AudioService.class);
			service.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * The playlist is placed in the manager's shared slot before the SAVE request is started,
	 * because the manager reads it from there and not from the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.action.SAVE", null,
			this, Radio257242_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257242_playlist.json");
		Radio257242_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// cache syncing, unbinds, unregisters all receivers, and drops cached views.
		super.onStop();

		// Skipped during a save or an expansion, because an expansion saves its own result and a
		// second save could write a different playlist over it.
		if (playlistExpandable && !Radio257242_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is called only when the bind completed; a bind still pending is not
		// undone, and serviceBindRequested stays set.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// setTrackTitle and the STATE_CHANGED handler look these views up again when they are
		// null, so nulling them forces fresh lookups after the screen returns.
		trackTitleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Catches up with manager work finished while the screen was stopped. EXPANDED re-runs the
	 * expansion, and SAVED reloads the saved file with the one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio257242_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();
		// Cleared on every pause; only onRetainCustomNonConfigurationInstance sets it back to
		// true.
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Every key written here has a matching read in onCreate, so renaming one breaks the
		// restore. The dialog's scroll offset is read from its live view so that recreation
		// reopens it at the same place.
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks a configuration change as under way before the base class builds the retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Promotes share to an always-visible action or removes it. The refresh item is kept only when
	 * the playlist is expandable, and refreshItem is stored for the refresh animation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAsAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// A refresh requested before the menu existed is started now through progressWhenReady.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while it is fetched.
	 * onPrepareDialog fills dialog 2 and starts the fetch for dialog 3.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // track info
			{
				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info).setView(
					trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag on OK or cancel stops a recreated activity from
						// reopening the dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}
			case 3: // getting track info
			{
				ProgressDialog progDlg = new ProgressDialog(this);
				progDlg.setMessage(getString(R.string.getting_track_info));
				progDlg.setIndeterminate(true);
				progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog also cancels the fetch and removes the
						// dialog, so the next showDialog(3) builds and prepares a fresh one.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return progDlg;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Android calls this before each showing of a managed dialog, so the fetch for dialog 3 starts
	 * here on every showing, and dialog 2 is refilled from the current trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);
		switch (id)
		{
			case 2:
			{
				// Each section (artist, album, year, stream status, description) is shown with its
				// heading and divider only when its text is non-empty; otherwise all three views
				// are GONE.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading;
					View line;
					TextView text;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling right away would be limited by the old content
							// height.
							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3:
			{
				// Chooses how to fetch info for the pending item. A live stream is queried with
				// StreamInfoTask unless its URL equals lastBadHtml, an asset is read through
				// AssetMetadataTask, and anything else goes to RemoteMetadataTask. Each listener
				// ends in showTrackInfo. With no pending item, an error toast is posted and the
				// dialog dismissed.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// This is a streaming station
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							TrackInfoTaskListener listener = new TrackInfoTaskListener() {
								@Override
								public void onTrackInfo(StreamInfo info)
								{
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
						else
						{
							// The last bad URL is not queried again; empty info makes
							// fillTrackInfo show only the item's own title and description.
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoTaskListener listener = new TrackInfoTaskListener() {
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						};
						if (item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							infoTask = assetTask;
							try
							{
							String path = item.uri;
							// Assets live under the playlist's folder; for example a folder
							// "radio" and a URI "a.mp3" open the asset "radio/a.mp3", and a null
							// or empty folder leaves the URI as it is.
							String dir = playlist != null ? playlist.folder : null;
							if (dir != null && !"".equals(dir))
							{
								StringBuilder sb = new StringBuilder();
								sb.append(dir);
								sb.append("/");
								sb.append(path);
								path = sb.toString();
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{fd});
							}
							catch (IOException e)
							{
								// A missing asset clears the fetch state, and the toast and dialog
								// removal are posted rather than run while the dialog is still
								// being prepared.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											Toast.makeText(Radio257242.this,
												R.string.error_get_track_info,
												Toast.LENGTH_SHORT).show();
											removeDialog(3);
										}
									});
							}
						}
						else
						{
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							Toast.makeText(Radio257242.this,
								R.string.error_get_track_info,
								Toast.LENGTH_SHORT).show();
							dismissDialog(3);
						}
					});
				break;
			}
		}
	}

	/**
	 * Cancels an info fetch still running so its callback does not reach a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * False for a null URL or the last URL recorded as bad; every other URL is worth querying.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The fetch state is cleared at once, so a recreation from here on does not restart the
	 * lookup. The dialog swap is posted: the progress dialog is removed, the fields filled, the
	 * scroll reset to the top, and the info dialog shown.
	 */
	private void showTrackInfo(AudioItem item, StreamInfo info)
	{
		infoTask = null;
		pendingItem = null;


		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
	}

	/**
	 * Fills the fields onPrepareDialog reads. Artist, album and year are always emptied, so only
	 * the title, the stream summary and the description can appear.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		String summary;
		// The check compares by reference with StreamInfo.empty(), which showTrackInfo receives
		// when a stream was skipped.
		if (info != null && info != StreamInfo.empty())
		{
			String lineEnding = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
				? (item.title + lineEnding + lineEnding + info.getSongTitle())
				: item.title;
			// Builds a five-line summary: online or offline from status (any non-zero status
			// counts as online), current and unique listeners, the peak, the maximum, and the
			// bitrate. A song title from the stream is added under the item's title after a blank
			// line.
			summary = getString(info.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ lineEnding
				+ getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
				+ lineEnding
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
				+ lineEnding
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
				+ lineEnding
				+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			summary = "";
		}

		trackInfoShoutcast = summary;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Runs the menu actions. Cases that do not mark the item handled fall through to the base
	 * class, which may handle it.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		boolean rebuild = false;

		switch (item.getItemId())
		{
			// Repeat choices count as handled only when a playlist exists; without one the base
			// class sees the item.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = rebuild;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = rebuild;
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Builds share text from the service's now-playing text and shareable URI when it has
			// a track. Otherwise it uses describeNowPlaying on the playlist's current item, and
			// when both are empty it falls back to the app name.
			case R.id.share: {
				String title = "";

				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, trackTitle);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (title.length() > 0)
							title += " ";
						title = title + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					title = describeNowPlaying(playlist.getCurrentItem());

				// Reached when the service has a track whose text is "no track" and no shareable
				// URI, or when nothing is current.
				if (title.length() == 0)
					title = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameRes));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// The scroll position is saved first so refreshList can return to it once the expanded
			// playlist arrives.
			case R.id.refresh: {
				savePosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			// Stop goes through the service's stop action as a start command, not a direct call.
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				handled = true;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}

		return handled;
	}

	/**
	 * Without a refresh menu item, the request is remembered in progressWhenReady, and
	 * onCreateOptionsMenu starts the animation once the item exists.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	/**
	 * The pending flag is cleared even when there is no menu item, so an animation cancelled
	 * before the menu appears never starts.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		progressWhenReady = false;
	}

	/**
	 * Empty or null messages are ignored; setShuffleMode and setRepeatMode pass null when called
	 * from the options menu.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * This preferences file holds PLAYLIST_MODE and REPEAT_MODE. getActivity-level preferences
	 * (listIndex and playback state) are stored separately by savePosition.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may
	 * be a different object, then persists it so getPlaylistMode and later loads pick it up.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service is told through setRepeatMode, this playlist's field is set directly, and the
	 * choice is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Chooses the text colour, from the toolbar theme's primary colour when -1 is passed or from
	 * the given colour otherwise. It derives the accent colour from the theme, then tints the
	 * three control icons and colours the title and time text.
	 */
	private void applyToolbarTheme(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, toolbarTheme));
		}
		else
			textColor = swatchColor;

		// The accent defaults to the text colour and is replaced only when a toolbar theme
		// attribute is set.
		accentColor = textColor;
		int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, toolbarTheme), textColor);

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);

		button = (ImageView)findViewById(R.id.stop);
		if (button != null)
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A real swatch colours the control bar's background. The text colour is forwarded as it is,
	 * so -1 there falls back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.swatchColor);
		}

		applyToolbarTheme(textColor);
	}

	/**
	 * Records the pending action, then makes sure storage may be written before setting the sound.
	 * The sound type doubles as the permission request code, so onRequestPermissionsResult can map
	 * 1, 2 and 3 back to it.
	 */
	private void startSetSoundAction(int soundType, int index)
	{
		pendingPermissionCode = soundType;
		pendingPermissionArg = index;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale is due, the request goes out only after the user
			// confirms; cancelling clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio257242.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Cancel
									pendingPermissionCode = -1;
									pendingPermissionArg = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancel
							pendingPermissionCode = -1;
							pendingPermissionArg = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			}
		}
		else
		{
			// Context-menu type 3 (alarm) becomes sound type 4 here, the value setItemAsSound and
			// getSoundTypeName expect; 1 and 2 pass through unchanged.
			switch (soundType)
			{
				case 1: // ringtone
					setItemAsSound(index, 1);
					break;
				case 2: // notification sound
					setItemAsSound(index, 2);
					break;
				case 3: // alarm sound
					setItemAsSound(index, 4);
					break;
			}

			pendingPermissionCode = -1;
			pendingPermissionArg = -1;
		}
	}

	/**
	 * A device with no TelephonyManager is treated as a phone; only PHONE_TYPE_NONE means no
	 * telephony, which rules out setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
	 * info) and the item id carries the row position, which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// A position outside the playlist produces no menu items at all.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// A ringtone entry is offered only on devices with telephony, matching the check in
		// setItemAsSound.
		if (ringtoneEnabled && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationSoundEnabled)
			menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);

		if (alarmSoundEnabled)
			menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Decodes the row from the item id and the action from the group id. A disabled feature
		// breaks out of the switch and still returns true, so the click is consumed without
		// effect.
		int position;
		if ((position = item.getItemId()) == -1)
			return super.onContextItemSelected(item);

		Intent i;
		AudioItem audioItem;

		switch (item.getGroupId())
		{
			case 1: // ringtone
			{
				// With the permission to write settings already granted, the flow moves on to the
				// storage check; otherwise the user is sent to the settings screen first and the
				// flow resumes in onActivityResult.
				if (!ringtoneEnabled)
					break;

				if (canWriteSettings())
					startSetSoundAction(1, position);
				else
					requestWriteSettingsPermission(1, position);

				return true;
			}
			case 2: // notification sound
			{
				if (!notificationSoundEnabled)
					break;

				if (canWriteSettings())
					startSetSoundAction(2, position);
				else
					requestWriteSettingsPermission(2, position);

				return true;
			}
			case 3: // alarm sound
			{
				if (!alarmSoundEnabled)
					break;

				if (canWriteSettings())
					startSetSoundAction(3, position);
				else
					requestWriteSettingsPermission(3, position);

				return true;
			}
			// Shares one row's description; an item missing from the playlist or a missing
			// playlist shows an error toast instead.
			case 4: { // share
				if (!shareEnabled)
					break;

				i = null;
				audioItem = null;
				String title = null;

				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						title = describeNowPlaying(audioItem);
						if (title.length() == 0)
						{
							title = getString(R.string.listening_to,
								AppInfo.getAppName(this, appNameRes));
						}

						i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, title);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (i != null)
				{
					startActivity(i);
					return true;
				}
				break;
			}
			// Stores the row as pendingItem and shows dialog 3, whose preparation starts the
			// fetch.
			case 6: // track info
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}

				break;
			}
			// Groups 16 to 18 act only on the row the service is playing from this same playlist,
			// so a stale menu cannot pause or stop another screen's track.
			case 16: // resume the current track
			{
				// Make sure we're referring to the current track

				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
					return true;
				}
				break;
			}
			case 17: // stop the current track
			{
				// Make sure we're referring to the current track

				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
					return true;
				}
				break;
			}
			// The current track has its playback position reset and its cached progress set to
			// zero. Any other row only has its cached progress cleared, and only while the cache
			// service is bound. Either way the rows are redrawn.
			case 18: // reset the track
			{
				// Make sure we're referring to the current track
				boolean sync = false;

				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
						sync = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						sync = true;
					}

					if (sync)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						return true;
					}
				}
				break;
			}
			// Downloads a non-live downloadable item, calling the cache service directly when
			// bound, or starting it with a DOWNLOAD intent otherwise.
			case 12: // download
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
							return true;
						}
						else
						{
							i = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
							startService(i);
							return true;
						}
					}
				}
				break;
			}
			// Builds a PLAY intent for this row, along with a pending intent that reloads the
			// saved playlist file, and wraps it in a pending intent that the cache service fires
			// after the download.
			case 11: // download and play
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// PendingIntent matching ignores extras, so a fresh request code from
						// IdGenerator for each intent keeps one download's play request from
						// replacing another's.
						int requestCode = IdGenerator.next();
						Playlist listToPlay = playlist;
						String trackTitle = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null,
							this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
						if (listToPlay != null)
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
								listToPlay.id);
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
							Radio257242_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", trackTitle);

						Intent playlistIntent = Radio257242_PlaylistManager.buildLoadIntent(this, "Radio257242_playlist.json");
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri, false,
									true, autoplayIntent);
							}
							else
							{
								i = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
								i.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT",
									autoplayIntent);
								startService(i);
							}
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			}
			// Deletes the row's cached file, through the bound cache service or, when unbound,
			// through a DELETE intent.
			case 19: // delete from cache
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audioItem.uri);
							return true;
						}
						else
						{
							i = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
							startService(i);
							return true;
						}
					}
				}
				break;
			}
			// Cancelling works only through a bound cache service; otherwise the click falls
			// through to the final return true.
			case 13: // cancel download
			{
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			// Both groups play the row.
			case 14:
			case 15:
			{
				// Listen to it
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}


		return true;
	}

	/**
	 * Setting a sound needs mounted external storage, a valid row and an item that is not a live
	 * stream. A ringtone additionally needs telephony. The work is done by SetRingtoneService,
	 * which reports back through SetRingtoneReceiver.
	 */
	private void setItemAsSound(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if (item != null)
				{
					if (item.type.isLiveStream())
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					else
					{
						if (!hasTelephony())
						{
							if (type == 1)
							{
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								return;
							}
						}

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only the sound types 1, 2 and 4; any other value, including the context-menu alarm
	 * code 3, throws.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	// OnClickListener /////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view)
	{
		// The play button hands this playlist to the service and plays its current index; the
		// index is 0 only when there is no playlist.
		if (view == null)
			return;

		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					i.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
					startService(i);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause:
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			}
			// When the service holds this playlist, previous and next are forwarded to it.
			// Otherwise only the local current index moves and the rows are redrawn, without
			// starting playback.
			case R.id.prev:
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next:
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
			// missing playlist or mode counts as OFF.
			case R.id.indicator_repeat:
			{
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
			}
			// The shuffle toggle is based on getPlaylistMode, which prefers the saved preference
			// over the playlist's own field.
			case R.id.indicator_shuffle:
			{
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

				break;
			}
		}
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons and tells them apart by the which argument;
		// dismissing the dialog without a button goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types set in startSetSoundAction; a grant runs
		// setItemAsSound with 3 mapped to 4, and an empty result array, seen when a request is
		// interrupted, counts as a denial.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingPermissionArg, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingPermissionArg, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingPermissionArg, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared after every result, granted or not.
		pendingPermissionCode = -1;
		pendingPermissionArg = -1;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the permission to write settings is granted at install time, so no runtime
		// check is made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// API level is 23 or greater, see if we have permission to
			// write to settings

			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Sends the user to the system screen that grants this package the right to write settings,
	 * using request code 50, which onActivityResult watches for.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int position)
	{
		pendingPermissionCode = soundType;
		pendingPermissionArg = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel
							pendingPermissionCode = -1;
							pendingPermissionArg = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancel
					pendingPermissionCode = -1;
					pendingPermissionArg = -1;
				}
			});
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code of the write settings screen
		if (requestCode == 50)
		{
			// Returning from the settings screen with the right granted resumes the stored action
			// through startSetSoundAction, which still performs the storage permission check.
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingPermissionArg != -1)
				{
					startSetSoundAction(pendingPermissionCode, pendingPermissionArg);
				}
			}
			else
			{
				pendingPermissionCode = -1;
				pendingPermissionArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when a playlist arrives from the manager, so every loaded or expanded playlist starts
	 * with repeat OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Tries the saved PLAYLIST_MODE first, then this playlist's mode, then the service's, then
	 * SEQUENTIAL. A saved value that names no ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Creates the adapter or gives it the new playlist, restores the saved scroll position, then
	 * runs the one-shot launch autoplay when a service is bound. Without a service the autoplay
	 * flags stay set for the connection callback.
	 */
	private void refreshList()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
		{
			PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio257242);

			playlistView.setAdapter(listAdapter);
		}
		else
		{
			PlaylistAdapter listAdapter = (PlaylistAdapter)playlistView.getAdapter();
			if (listAdapter != null)
				listAdapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		// Autoplay starts only if the service is stopped, or paused on another playlist. For
		// example, AutoPlayTrack 2 with a stopped service plays row 2, and both flags are then
		// cleared so it never repeats.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean serviceIsSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSame))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// With nothing pending, the method returns before clearing the flags, which are
				// already clear.
				if (!autoPlayPending)
					return;
				boolean serviceIsSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSame))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
	 * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.action.LOAD", null,
			this, Radio257242_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257242_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from resources through the manager. A starting playlist with the same
	 * path, modes and class-name id as the local build in onCreate is placed in the shared slot
	 * before the request starts.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257242.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio257242_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio257242.this);

		expander.path = "Radio257242/radio_playlist_964542_661033_257242";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio257242_PlaylistManager.setSharedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio257242_track_files);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio257242_track_titles);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio257242_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio257242_track_types);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257242_playlist.json");
		// The manager saves the expanded playlist itself, which is why the EXPANDED handler skips
		// savePlaylist and onStop skips saving while an expansion runs.
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Updates only when the service holds this playlist. The title is set only when the title view
	 * has not been looked up since onStop or playTrack cleared it. The time and the buttons always
	 * follow the service, and progress polling is scheduled while it plays.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ?
					TimeFormatter.format(position) : "0:00");


				// The first progress update is posted one second out; progressRunnable then
				// reposts itself each second while playback continues.
				if (audioService.isPlaying())
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressRunnable, 1 * 1000);
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			setPlayPauseVisible(audioService.isPlaying());
		}
	}

	private void setPlayPauseVisible(boolean playing)
	{
		// The pause button shows only when the service is playing and holds this playlist; any
		// other playback leaves the play button showing.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * The time view is looked up on first use, because receivers can call this before the controls
	 * are first updated.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Polls the service position once a second and stops rescheduling itself as soon as the
	 * service is no longer playing. A position of -1 is written to the seek bar as it is and shown
	 * as 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (progressBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					progressBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					progressBar.postDelayed(progressRunnable, 1 * 1000);
			}
			else
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressRunnable, 1 * 1000);
			}
		}
	};

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * statusText keeps the last title so it survives recreation and so the receivers can tell
	 * whether the "no track" text is showing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Formats a row for sharing as the title, then the album, artist and year in parentheses, then
	 * a shareable URI. For example title "Jazz" with only artist "Band" gives "Jazz (Band)". An
	 * item with no title uses its URI, and the result is always wrapped in the listening_to
	 * string.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String trackTitle = "";

		if (item != null &&
			item.title != null && item.title.length() > 0)
		{
			trackTitle = item.title;

			String album = item.album;
			String artist = item.artist;
			// The third bracketed part comes from the item's year field.
			String shoutcastTitle = item.year;

			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasShoutcastTitle =
				shoutcastTitle != null && shoutcastTitle.length() > 0;

			if (hasAlbum || hasArtist || hasShoutcastTitle)
			{
				trackTitle += " (";
				if (hasAlbum)
				{
					trackTitle += album;
					if (hasArtist)
						trackTitle += ", " + artist;
					if (hasShoutcastTitle)
						trackTitle += ", " + shoutcastTitle;
				}
				else if (hasArtist)
				{
					trackTitle += artist;
					if (hasShoutcastTitle)
						trackTitle += ", " + shoutcastTitle;
				}
				else if (hasShoutcastTitle)
					trackTitle += shoutcastTitle;

				trackTitle += ")";
			}

			if (item.hasShareableUri())
			{
				if (trackTitle.length() > 0)
					trackTitle += " ";
				trackTitle += item.uri;
			}
		}
		else if (item != null &&
			item.uri != null && item.uri.length() > 0)
		{
			trackTitle = item.uri;
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and, when
	 * the service is bound, with the current playback state. It returns whether any record
	 * changed, so onPostExecute redraws the rows only when needed.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Object, Boolean>
	{
		Radio257242 activity;

		@Override
		protected Boolean doInBackground(Object[] params)
		{
			boolean changed = false;

			// Without a playlist or a bound cache service, the task returns false and nothing is
			// touched.
			if (activity.playlist == null || activity.audioCacheService == null)
			{
				if (activity.playlist != null)
				{
				}
			}
			else
			{
				// With caching disabled, cacheItemExists reports every file as missing, so every
				// downloaded record is treated as gone.
				boolean keepCachedTracks = CacheSettings.isCacheEnabled();
				boolean keepQueued = CacheSettings.isDownloadEnabled();
				int count;
				int i;
				String uri;
				AudioItem item;
				CacheItem cacheItem;

				if (activity.audioService != null)
				{
					boolean sameServiceList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = sameServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					boolean isCurrentItem;
					CacheItem.CacheState state;

					count = activity.playlist.size();
					for (i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						uri = item.uri;
						isCurrentItem = item.isSameAs(currentItem);

						if (activity.audioCacheService.isDownloaded(uri))
						{
							// Is the file still there?
							cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A locked-down record keeps its state; it only loses its flag when
							// its file has disappeared.
							if (cacheItem.cached)
							{
								// This cache item is locked down, so we just check to make sure the
								// cache file still exists.
								if (!cacheItemExists(activity.audioCacheService, keepCachedTracks, cacheItem))
								{
									activity.audioCacheService.setFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// This cache item is supposedly downloaded, but if cache file is gone,
								// we set status to NONE.

								if (cacheItemExists(activity.audioCacheService, keepCachedTracks, cacheItem))
									activity.audioCacheService.setFlag(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}

							// The state read from the record is used below for the queued and
							// playing checks.
							state = cacheItem.state;

							// When downloads are enabled, queued records are restarted for
							// downloadable items that are not live streams.
							if (keepQueued && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable())
								{
									if (!item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING)
							{
								// A record marked PLAYING or STREAMING that is not the service's
								// current item from this playlist is reset to STOPPED.
								if (!sameServiceList || !isCurrentItem)
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current item's record is set from the live service state: STREAMING
						// or PLAYING while playing, PAUSED while paused.
						if (sameServiceList)
						{
							if (isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setStatus(uri,
										activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service, only the file checks run; the playback-related
					// states are left untouched.
					count = activity.playlist.size();
					for (i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						uri = item.uri;

						if (activity.audioCacheService.isDownloaded(uri))
						{
							cacheItem = activity.audioCacheService.getCacheItem(uri);
							// Records whose file is still present are skipped without marking a
							// change.
							if (cacheItem.cached)
							{
								if (cacheItemExists(activity.audioCacheService, keepCachedTracks, cacheItem))
									continue;
								activity.audioCacheService.setFlag(uri, false);
							}
							else
							{
								// Only records in the DOWNLOADED state are checked here.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheItemExists(activity.audioCacheService, keepCachedTracks, cacheItem))
									activity.audioCacheService.setFlag(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// A cancelled task, such as one cancelled in onStop, skips the redraw.
			if (isCancelled())
				return;

			if (changed && activity.playlistView != null)
			{
				// Update the playlist view to reflect the new cache state
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{

		}

		/**
		 * False when caching is off, the service is null, or the record has no file name;
		 * otherwise it checks the file at the service's cache path on disk.
		 */
		boolean cacheItemExists(AudioCacheService cacheService, boolean keepCached, CacheItem cacheItem)
		{
			boolean exists = keepCached &&
				cacheService != null &&
				cacheItem.fileName != null &&
				cacheItem.fileName.length() > 0;
			if (exists)
			{
				String cacheFile = cacheService.getCachePath(cacheItem.fileName);
				exists = new File(cacheFile).exists();
			}

			return exists;
		}
	}

	/**
	 * Sets the playlist's current index, hands the playlist to the service and sends PLAY with
	 * that index. It does nothing when the adapter has no item at the index or no service is
	 * bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				service.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
				startService(service);

				// Clearing the cached title view makes updatePlaybackUi write the new track's
				// title.
				trackTitleView = null;

				// The same PLAY intent is used to bind when no connection exists yet, and the UI
				// then updates in audioConnection.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlaybackUi();
			}
		}
	}
}
