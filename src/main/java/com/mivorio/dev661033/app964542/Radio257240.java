/*
 * Shows a radio playlist and drives playback of it through a bound AudioService. It also offers
 * per-track context actions: track info, ringtone, notification or alarm tones, sharing, and cache
 * download or delete. A playlist that is not expandable is built directly from resource arrays in
 * onCreate. An expandable one is loaded, expanded and saved by Radio257240_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. Playback state returns through
 * AudioServiceReceiver broadcasts and the self-reposting progressUpdater, and the controls reflect
 * the service only while it holds a playlist isSameAs this one. onStart binds the service and
 * registers the three receivers, and onStop saves, unbinds and unregisters them; track info is
 * fetched behind dialog 3 and shown in dialog 2.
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

public class Radio257240 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Single static checker shared by every instance; isParentReachable asks it whether the parent
	 * is reachable for "material".
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

	/**
	 * Background colour of the music controls, taken from onToolbarSwatchReady only when the
	 * swatch is not -1.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved as
	 * "StatusText" and compared with the no_track string to decide whether a stop or empty
	 * now-playing text clears the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in playbackConnection and nulled in onDestroy; every use in this class
	 * checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set in cacheConnection when the cache service connects; the download, delete and progress
	 * actions call it directly when present and fall back to service intents when it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Running cache reconciliation task, cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
	 * reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved only while that dialog is showing and reset to
	 * 0 whenever showTrackInfo fills new text.
	 */
	int trackInfoScrollY;
	/**
	 * The following trackInfo texts are what dialog 2 displays; showTrackInfo sets them and they
	 * survive recreation through the saved bundle, where each one is saved and restored under its
	 * own key.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind dialog 3; null means no fetch is pending, and
	 * onPrepareDialog then dismisses dialog 3 instead of starting work.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background task behind dialog 3; cancelled when that dialog is cancelled and in onDestroy,
	 * and cleared by showTrackInfo when it reports.
	 */
	TrackInfoTask infoTask;
	/**
	 * Live-stream URI compared by isNewBadUrl; a live item whose URI equals it skips the network
	 * fetch and shows empty stream info. Written from saved state and read from background
	 * callbacks, hence volatile.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * gates the load on onRestart and the save on onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; the first autoplay
	 * attempt, successful or not, clears it.
	 */
	private boolean autoPlay;
	/**
	 * Set when a configuration instance is retained and cleared again in onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Pending request to expand the refresh action view; used when a refresh starts before the
	 * options menu exists, and consumed by onCreateOptionsMenu.
	 */
	private boolean progressRunning;
	/**
	 * Whether the refresh entry stays in the options menu; true only for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is up; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoader ongoingLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once through
	 * AppInfo.
	 */
	int appNameRes = -1;

	/**
	 * Tone request waiting on a permission: the request code (1, 2 or 3) and the playlist index.
	 * -1 in either field means nothing is pending; every decline, cancel or completion path resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created lazily and reused by showToast, so successive mode messages go through one Toast
	 * whose text is replaced.
	 */
	private Toast toast = null;
	/**
	 * Colour used to tint the controls; applyTheme overwrites it, and it keeps this default only
	 * if no toolbar theme is found.
	 */
	private int tintColor = 0xdfffffff;
	private int highlightColor = 0xdfffffff;

	/**
	 * Pairs with bindRequested: bindRequested blocks a second bindService between the request and
	 * the connection callback, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	/**
	 * These flags decide which context-menu entries appear and which selections act; ringtone,
	 * notification and alarm start false, so those entries are not offered unless the flags
	 * change.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareOption = true;
	/**
	 * Alternates on every blink tick; it starts false, so the first tick hides the elapsed time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so the runnables posted to it, such as dialog
	 * removals and showTrackInfo's UI work, run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate, -1 if no display was returned.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra on a fresh launch; -1 means none. Once used or
	 * rejected it is reset to -1 so it cannot fire twice.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the playback service. On connect it stores the service, syncs the controls,
	 * restarts the pause blink if needed, reconciles which playlist instance both sides use, and
	 * then runs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Syncs first so the title, time and buttons match whatever the service is already
			// doing before any autoplay changes it.
			syncPlaybackUi();

			// A service already paused on this playlist gets the blinking elapsed time straight
			// away, because no Paused broadcast will arrive for a state that already holds.
			if ((audioService != null)
						&& isPlayingThisPlaylist()
						&& (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				// Three cases: the service holds a non-empty playlist isSameAs ours, so ours is
				// replaced by it; the service holds nothing or an empty list, so it is given ours;
				// or it holds a different non-empty list, which is left alone here and only
				// replaced if autoplay calls playTrack.
				Playlist p = audioService.getPlaylist();
				if ((p != null) && (p.size() != 0))
				{
					if (playlist.isSameAs(p))
					{
						// Keep the service's instance of the same playlist
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit AutoPlayTrack wins over plain autoplay. Both are cleared so a later
				// reconnect, after onStop has unbound, does not start playback again. As in
				// refreshList, playback starts only when the service is stopped, or paused on
				// another playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
					return;
				}
				if (autoPlay)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it points the service at the shared cache file
	 * and prefetches this activity's cache file. A disconnect also drops ongoingLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.prefetchCache("Radio257240_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			ongoingLoader = null;
		}
	};

	// Toggles the elapsed time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick applies the current blinkVisible and then flips it. Starting from false, the
		// ticks go hidden, visible, hidden and so on until stop() is called and a caller forces
		// the view visible again.
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position once, shows it on the seek bar when there is one and always in
	 * the time text, and reposts itself 1000 ms later only while the service is playing. A pause
	 * or stop therefore ends the loop at the next tick.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int p = audioService.getPosition();
					// -1 means the service has no position, so "0:00" is shown in place of a
					// formatted time.
					if (p != -1)
					{
						seekBar.setProgress(p);
						setTimeText(TimeFormatter.format(p));
					}
					else
					{
						seekBar.setProgress(p);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					int p = audioService.getPosition();
					if (p != -1)
					{
						setTimeText(TimeFormatter.format(p));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Negative positions, such as -1 for a row that has no adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the playlist position, which
	 * onContextItemSelected decodes. The info entry is added only when the playlist returns a
	 * non-null item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs isNonGsmPhone to be true, which holds unless the
			// device reports PHONE_TYPE_NONE.
			if (ringtoneAllowed && isNonGsmPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257240_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
	 * return the pending tone request resumes if settings can now be written and both pending
	 * values are set; otherwise it is discarded. Every code, 50 included, still reaches the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
				{
					setToneWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				// Permission not granted - reset variables
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Sets up the controls and list, restores dialog and menu state from the bundle, decides on
	 * autoplay from the launch intent, and then builds, loads or waits for the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio257240_activity_title);

		// The controls layout is inflated into the stub; with NO_ID as inflated id the inflated
		// view keeps the id declared in its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only if not already set, the same lazy pattern that
		// updatePlayPauseButtons uses.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
		{
			appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean gettingTrackInfo;
		// gettingTrackInfo becomes true if dialog 2 was open or a fetch was still pending. It
		// selects the max age sent with the load request.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				gettingTrackInfo = true;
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
			{
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Both autoplay sources are read only when there is no saved state, so recreating the
			// activity after rotation does not start playback again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlay = (savedInstanceState == null) && !fromNotification;

		// If the manager is already loading or expanding, no second request is sent; the pending
		// result will arrive at PlaylistManagerReceiver.
		if (!Radio257240_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable lists are loaded from the saved JSON file with a max age of 86400000 ms
			// (24 × 60 × 60 × 1000, one day) on a plain start, or 0 when a track-info dialog or
			// fetch was pending. PLAYLIST_NOT_LOADED then falls back to expandPlaylist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257240_track_types, R.array.Radio257240_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable lists are built here from the resource arrays, with shuffle mode
				// from preferences, repeat off and the class name as id, and then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio257240/radio_playlist_964542_661033_257240";
				Playlist.PlaylistExpander configured = expander.withResources(this,
						R.array.Radio257240_track_files,
						R.array.Radio257240_track_titles,
						R.array.Radio257240_track_descriptions,
						R.array.Radio257240_track_types);
				configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
				configured.shuffleMode = getPlaylistMode();
				configured.repeatMode = Playlist.RepeatMode.OFF;
				configured.id = getClass().getName();
				playlist = configured.build();

				refreshList();
			}
		}
		else
		{
			// Manager busy: the flags are recomputed only on a fresh create, since the bundle
			// already restored them otherwise, and an expansion in progress is shown on the
			// refresh item.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257240_track_types, R.array.Radio257240_track_files);
			}
			if (Radio257240_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}
		setVolumeControlStream(3);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The window manager's default display can be null, in which case lastRotation keeps -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 asks applyTheme to take its tint from the toolbar theme; onToolbarSwatchReady later
		// re-applies it with the swatch's text colour.
		applyTheme(-1);
	}

	/**
	 * Managed dialogs: 2 shows the fetched track info, and 3 is an indeterminate progress dialog
	 * while the info is fetched. Their contents are filled or their work started in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
										.setView(trackInfoView)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												showingTrackInfo = false;
											}
										})
											  .setOnCancelListener(new DialogInterface.OnCancelListener()
											  {
												  @Override
												  public void onCancel(DialogInterface dialog)
												  {
													  showingTrackInfo = false;
												  }
											  }).create();
				break;

			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and clears trackInfoItem.
				// removeDialog discards the managed dialog so the next showDialog(3) builds it
				// again. Nothing happens if no task is recorded.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share entry is forced to an always-visible icon only when showShareOption is true, and
	 * is removed otherwise. The refresh entry is kept only when refreshNeeded; in that case a
	 * progress request recorded before the menu existed is applied now that refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareOption)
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
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning)
			{
				updateRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the item and the service reference so callbacks arriving
	 * after destruction find nothing to act on.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. The two shuffle cases change the mode but leave handled false, so
	 * the item also goes to the superclass; the repeat cases count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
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

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// The scroll position is saved before the re-expansion replaces the list, so
				// refreshList can scroll back to the same row.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.share:
				// Builds the share text from the service's now-playing text and appends the URI
				// when the current item is downloadable. For example, now-playing "Song" with URI
				// u gives listening_to("Song") + " " + u. Without a service track it uses
				// describeItem on the playlist's current item, and the app name when the text is
				// still empty.
				String title = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isDownloadable())
					{
						// If this is a remote track add the URL
						if (title.length() > 0)
						{
							title += " ";
						}
						title += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					title = describeItem(playlist.getCurrentItem());
				}
				if (title.length() == 0)
				{
					title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);

				handled = true;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Stores the scroll position and playback state every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();

		configRetained = false;
	}

	/**
	 * Dialog 2: each optional field hides its heading, divider line and text when null or empty,
	 * and shows all three otherwise. Dialog 3: starts the fetch for trackInfoItem, or posts a
	 * dismissal when no item is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty or missing title falls back to the track_has_no_title string
						// instead of hiding the row.
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The restored scroll offset is posted rather than applied inline,
								// so it runs after this preparation returns and the new
								// description text is in place.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// The item is copied into a final local because the listener callbacks below
				// capture it, while the field itself is cleared by showTrackInfo or on failure.
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Live stream - fetch the stream's status in the background
						if (isNewBadUrl(item.uri))
						{
							trackInfoItem = item;
							TrackInfoTaskListener processor = new TrackInfoTaskListener()
							{
								@Override
								public void onTrackInfo(StreamInfo info)
								{
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask task = new StreamInfoTask(processor);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						trackInfoItem = item;
						// For non-live items the listener ignores what the task returns and passes
						// StreamInfo.empty(), so the dialog shows only the item's own title and
						// description.
						TrackInfoTaskListener processor = new TrackInfoTaskListener()
						{
							@Override
							public void onTrackInfo(StreamInfo metadata)
							{
								showTrackInfo(item, StreamInfo.empty());
							}
						};
						if (item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(processor);
							infoTask = task;
							try
							{
								// Assets sit under the playlist's folder when one is set, e.g.
								// folder "music" and URI "a.mp3" open "music/a.mp3".
								String assetName = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder))
								{
									assetName = folder + "/" + assetName;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending state is cleared and
								// the progress dialog removal is posted so it runs after this
								// prepare call completes.
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							RemoteMetadataTask task = new RemoteMetadataTask(processor);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					if (handler != null)
					{
						// The request was cancelled
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 come from setToneWithPermission and map to tone types 1, 2 and 4,
	 * as there. A denial or an empty result array does nothing, and the pending request is cleared
	 * after every result, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingItemIndex, 1);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingItemIndex, 2);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingItemIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clean up
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For expandable lists the manager's saved status decides the action: EXPANDED re-expands from
	 * resources, SAVED reloads the file with the one-day max age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio257240_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The track-info fields and menu flags go into the bundle for onCreate to restore. The scroll
	 * offset is written only while dialog 2 is showing, so otherwise onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service unless bound or already requested, and registers each of the
	 * three local receivers only if it is not registered yet. A repeated onStart without an onStop
	 * therefore adds no second binding or receiver.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The bind intent names the START action and player type 3, the same type that the
			// other play intents pass.
			Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up to receive messages from the service
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Set up to receive messages from SetRingtoneService
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Set up to receive messages from the PlaylistManager
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257240.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257240.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257240.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		syncPlaybackUi();
	}

	/**
	 * The expandable playlist is saved unless the manager is already saving or expanding. The
	 * cached title view and seek bar are dropped so the next update looks them up again, and the
	 * refresh progress is collapsed.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio257240_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		hideRefresh();
	}

	@Override
	protected void onToolbarSwatchReady(int barMainColor, int textColor)
	{
		// -1 means the swatch gave no colour; the controls keep their background but the text
		// colour is still applied.
		if (barMainColor != -1)
		{
			toolbarColor = barMainColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}

	/**
	 * Empty override, so nothing is done when the user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the transport buttons. Prev and next go to the service only when it holds this
	 * playlist; otherwise they just move this playlist's current index and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						// Make sure service is pointing to our list
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Plays from the playlist's current index, or 0 when there is no playlist.
						intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.prev:
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.indicator_shuffle:
					// The shuffle indicator toggles between the two modes, and the toast names the
					// new one.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; without a
					// playlist it is treated as OFF and moves to ONE_TRACK.
					switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
					{
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	/**
	 * The group id selects the action and the item id is the playlist index set in
	 * onCreateItemContextMenu; an item id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		AudioItem item;
		final int index = menuItem.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		int messageId;
		switch (menuItem.getGroupId())
		{
			// Tone entries (groups 1 to 3) need the matching permission flag. Without the ability
			// to write system settings they first ask for it, keeping the request until
			// onActivityResult.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setToneWithPermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}
				break;

			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setToneWithPermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;

			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setToneWithPermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;

			case 4:
				if (shareAllowed)
				{
					// Share builds its text with describeItem and falls back to the app name when
					// that text is empty; a missing playlist or item only shows an error toast.
					Intent intent = null;
					if (playlist != null)
					{
						item = playlist.getItem(index);
						if (item != null)
						{
							String title = describeItem(item);
							if (title.length() == 0)
							{
								title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
						{
							messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			case 6:
				if (playlist != null)
				{
					item = playlist.getItem(index);
					if (item != null)
					{
						// Dialog 3's onPrepareDialog starts the fetch for trackInfoItem, so the
						// field must be set before showDialog.
						item.type.isLiveStream();
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;

			case 11:
				// Download the track and play it when done
				if (playlist != null)
				{
					item = playlist.getItem(index);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
					{
						int requestCode = IdGenerator.next();
						Playlist p = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
						if (p != null)
						{
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257240_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
						}
						// Pass the intent that reloads the playlist
						Intent loadIntent = Radio257240_PlaylistManager.createLoadIntent(this, "Radio257240_playlist.json");
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
								IdGenerator.next(),
								loadIntent,
								0));

						PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pending != null)
						{
							// The bound cache service is called directly; without it the same
							// download with autoplay is requested through a DOWNLOAD intent.
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(item.uri, false, true, pending);
							}
							else
							{
								// Initiate download via service
								Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pending);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						messageId = R.string.error_unable_to_start_audio_service;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case 12:
				if (playlist != null)
				{
					item = playlist.getItem(index);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Download without playing: straight through the bound cache service if
						// present, otherwise by intent with AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri);
							return true;
						}
						// Initiate download via service
						Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
						intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;

			case 13:
				// Cancelling a download needs the bound cache service; there is no intent
				// fallback.
				if ((playlist != null) && (audioCacheService != null))
				{
					item = playlist.getItem(index);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;

			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause and stop only act when the service plays this same list and the index is its
				// current track. Otherwise they fall through as handled with no effect.
				if ((audioService != null) && (playlist != null)
						  && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case 17:
				if ((audioService != null) && (playlist != null)
						  && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case 18:
				// Resetting the position on the current track of this playlist rewinds the service
				// and zeroes the cached progress. For any other track only the cached progress is
				// zeroed, and only if the cache service is bound. The list is redrawn only when
				// something was reset.
				if ((audioService != null) && (playlist != null))
				{
					boolean reset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						reset = true;
					}
					if (reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null)
				{
					// Deletion goes through the bound cache service, or through a DELETE intent
					// when it is not bound.
					item = playlist.getItem(index);
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(item.uri);
							return true;
						}
						// Initiate deletion via service
						Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
						startService(intent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every group that breaks out of the switch ends here, so its menu item counts as handled
		// even when its conditions were not met.
		return true;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist, with repeat
	 * reset to OFF and shuffle taken from preferences. NOT_LOADED falls back to expanding from
	 * resources, and an ERROR for expansion ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String statusString;
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.Radio257240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced, so it compares the service against the
				// previous instance: the service is pointed at the new list only if it had none or
				// held the old one.
				boolean replacePlaylist = (audioService != null)
												  && ((audioService.getPlaylist() == null)
												  || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio257240_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					// Override the modes of the loaded playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					// A freshly loaded list is saved straight back through the manager; after
					// expansion the manager saves it itself, as expandPlaylist asks.
					savePlaylist();

					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if ((audioService != null) && isPlayingThisPlaylist()
							  && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev661033.app964542.Radio257240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean replacePlaylist = (audioService != null)
												  && ((audioService.getPlaylist() == null)
												  || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio257240_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					// Override the modes of the expanded playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefresh();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app964542.Radio257240.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds a PlaylistStatus name, turned back into the enum with
				// valueOf.
				statusString = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefresh();
							break;
					}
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
	 * Updates the controls from service broadcasts. Broadcasts are ignored unless the service
	 * holds this playlist; each state change also redraws the list so the rows can show the new
	 * state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts about a playlist other than ours
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateText))
				{
					// Preparing shows the new title and the pause button, stops the blink with the
					// time visible, and zeroes the position.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinker != null) && (timeCurrentView != null))
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						// The seek bar reference is dropped in onStop, so it is looked up again
						// before being reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinker != null) && (timeCurrentView != null))
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Stopping clears the title unless it already shows the no_track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (timeCurrentView != null))
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0, shown as "0:00" via TimeFormatter.
					int p = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					seekBar.setProgress(p);
					setTimeText(TimeFormatter.format(p));
				}
				else
				{
					int p = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(p));
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Otherwise, when the service is stopped
				// and the title is not no_track, the new text is replaced by an empty title.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						 && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
			{
				String errorString = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
				if (errorString != null)
				{
					setTrackTitle(errorString);
				}
			}
		}
	}

	/**
	 * Runs on a background thread and reconciles the cache service's records for each playlist
	 * item with the files on disk and with what the service is playing. The activity field must be
	 * assigned before execute, since doInBackground reads it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio257240 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean downloadsChanged = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// When caching is disabled, cacheExists is false for every item, so all cached
				// flags are cleared and DOWNLOADED items are reset to NONE.
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.empty() instead of its current item.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)
					{
						// Cancellation is checked once per item, so a cancelled task stops within
						// one iteration.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(url))
							{
								// The cached file may have been deleted by the user
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// A record marked cached whose file is gone loses its flag. A
								// DOWNLOADED record gets the flag back if its file exists, or
								// falls to NONE if not; both cases count as a change.
								if (cacheItem.cached)
								{
									boolean cacheExists = keepCached
																  && (activity.audioCacheService != null)
																  && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
																  && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									if (!cacheExists)
									{
										activity.audioCacheService.setFlag(url, false);
										downloadsChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheExists = keepCached
																  && (activity.audioCacheService != null)
																  && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
																  && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									if (cacheExists)
									{
										activity.audioCacheService.setFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									downloadsChanged = true;
								}

								// Check for enqueued items
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads resume only while downloading is enabled and
								// the item is downloadable and not a live stream.
								if (downloadQueued && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										// resume existing download
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// A record left as PLAYING or STREAMING on anything but the
									// service's current item is reset to STOPPED.
									if (!samePlaylist || !isCurrentItem)
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										downloadsChanged = true;
									}
								}
							}
							// The current item's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (samePlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setStatus(url,
											activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									downloadsChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									downloadsChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run. The continue statements skip
					// items that needed no change, so downloadsChanged is set only when a record
					// was actually rewritten.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.isDownloaded(url))
							{
								// The cached file may have been deleted by the user
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached)
								{
									boolean cacheExists = keepCached
																  && (activity.audioCacheService != null)
																  && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
																  && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									if (cacheExists)
									{
										continue;
									}
									activity.audioCacheService.setFlag(url, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheExists = keepCached
																  && (activity.audioCacheService != null)
																  && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
																  && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									if (cacheExists)
									{
										activity.audioCacheService.setFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}
								downloadsChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(downloadsChanged);
		}

		@Override
		protected final void onCancelled()
		{
			// Don't do anything
		}

		/**
		 * The list is redrawn only when the task finished uncancelled and changed at least one
		 * record.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean downloadsChanged = (Boolean) result;
			if (!isCancelled() && downloadsChanged && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds "title (details)" from the optional artist, album and year, joined with ", ".
	 * Examples: artist A and year Y give "T (A, Y)"; album B only gives "T (B)"; year Y only gives
	 * "T (Y)". Downloadable items get " " plus the URI appended; an item without a title yields
	 * its URI or "". The result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isDownloadable() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			}
			else
			{
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * -1 takes the tint from the toolbar theme's primary colour, and tintColor keeps its previous
	 * value when the theme attribute is missing. The highlight uses the theme's accent colour with
	 * the tint as fallback. The tint is applied to play, pause and stop and to the title and time
	 * text.
	 */
	private void applyTheme(int textColor)
	{
		if (textColor == -1)
		{
			int attr = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, attr));
				tintColor = textColor;
			}
		}
		else
		{
			tintColor = textColor;
		}

		highlightColor = tintColor;
		int attr = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			highlightColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, attr), tintColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no runtime check for writing system settings, so the answer
		// is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Gives the manager a fresh playlist configured like the one onCreate builds, but without the
	 * resource arrays. It then sends EXPAND with the array ids, file name and save-after flag; the
	 * result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257240.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257240_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio257240/radio_playlist_964542_661033_257240";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio257240_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257240_track_files);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257240_track_titles);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257240_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257240_track_types);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257240_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show progress
		updateRefreshItem();
	}

	private static String getEventName()
	{
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * A mode name stored under "PLAYLIST_MODE" wins. Without one the current playlist's mode is
	 * used, then the service's, and finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		String stored = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Preferences file shared by the shuffle and repeat settings; separate from the per-activity
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Maps tone types to display names: 1 ringtone, 2 notification, 4 alarm. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getToneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case 4:
				resId = R.string.alarm_sound;
				break;

			case 1:
				resId = R.string.ringtone;
				break;

			case 2:
				resId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Collapses the refresh action view if the menu item exists and drops any pending progress
	 * request.
	 */
	private void hideRefresh()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressRunning = false;
	}

	private boolean isNonGsmPhone()
	{
		// True when there is no TelephonyManager or the device reports a phone type other than
		// PHONE_TYPE_NONE.
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean isNewBadUrl(String url)
	{
		// False for a null URL and for the URL stored in lastBadUrl; true for any other URL.
		return ((url != null) && !url.equals(lastBadUrl));
	}

	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service holds a playlist isSameAs ours, whatever its playback state.
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257240.PlaylistManager.action.LOAD", null, this, Radio257240_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257240_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Moves the playlist to the index first, then plays it only if the adapter has an item there
	 * and the service is present; otherwise only the index changes. The cached title view is
	 * dropped because syncPlaybackUi sets the title only when that reference is null. Without a
	 * binding the play intent is also used to bind.
	 */
	private void playTrack(final int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist afterwards, then scrolls back
	 * to the row saved by savePosition (0 if none). Pending autoplay runs only once both the
	 * playlist and the service exist.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257240));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !isSamePlaylist).
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlay)
				{
					// Returning here leaves autoPlay as it was, so a later connection can still
					// try.
					return;
				}
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlay = false;
		}
	}

	/**
	 * Stores the request and asks the user. OK opens the system write-settings screen for this
	 * package with request code 50, handled in onActivityResult; Cancel, back or any other button
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:

						// Clean up
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Clean up
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showChoiceDialog(getString(R.string.write_settings_permission_request), listener, ocl);
	}

	/**
	 * The playlist is handed to the manager before the SAVE intent is sent with the JSON file
	 * name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257240.PlaylistManager.action.SAVE", null, this, Radio257240_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257240_playlist.json");
		Radio257240_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves the first fully visible row under "listIndex", with -1 (no fully visible row) stored
	 * as 0. The playlist's playback state and current index are saved too. commit writes
	 * synchronously before onPause returns.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
			{
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the shuffle mode to both our playlist and the service's, which may be a different
	 * instance, stores it, and shows the status text if there is any.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String statusText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if (p != null)
		{
			p.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((statusText != null) && (statusText.length() > 0))
		{
			showToast(statusText);
		}
	}

	/**
	 * Applies the repeat mode to the service and our playlist and stores it under "REPEAT_MODE".
	 * Loaded or expanded playlists are still reset to OFF by PlaylistManagerReceiver.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((statusText != null) && (statusText.length() > 0))
		{
			showToast(statusText);
		}
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index. Live streams are refused
	 * for every tone type, and type 1 is refused when isNonGsmPhone is false. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		int messageId;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						messageId = R.string.unable_to_set_live_stream;
						String displayMessage = getString(messageId, getToneTypeName(ringtoneType));
						Toast toast = Toast.makeText(this, displayMessage, Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						boolean isMobile = isNonGsmPhone();
						if (!isMobile && (ringtoneType == 1))
						{
							// Do not allow this on a Wifi-only device
							messageId = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent svc = new Intent(this, SetRingtoneService.class);
							svc.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
							svc.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							svc.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(svc);
						}
					}
				}
				else
				{
					messageId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			messageId = R.string.unable_to_set_no_external_storage;
			String displayMessage = getString(messageId, getToneTypeName(ringtoneType));
			Toast toast = Toast.makeText(this, displayMessage, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Looks up the time view on first use; if the view is still missing the text is dropped.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Needs the storage write permission. Without it, a rationale dialog or a direct request is
	 * shown, and the result returns to onRequestPermissionsResult with the same code. With it,
	 * codes 1, 2 and 3 become tone types 1, 2 and 4 and the pending request is cleared.
	 */
	private void setToneWithPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		// Check if we have write permission
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED)
		{

			// We don't have permission so prompt the user
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:

								// Reads pendingRequestCode when OK is pressed; this method set it
								// before showing the dialog.
								ActivityCompat.requestPermissions(Radio257240.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:

								// Clean up
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Clean up
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showChoiceDialog(getString(R.string.file_save_permission_request), listener, ocl);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setRingtone(index, 1);
					break;

				case 2:
					setRingtone(index, 2);
					break;

				case 3:
					setRingtone(index, 4);
					break;
			}

			// Clean up
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so saved state and the stop
	 * logic still see the latest text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Task callbacks may arrive on a background thread, so the work is posted to the handler. It
	 * removes the progress dialog, fills the dialog-2 fields and shows dialog 2. Artist, album and
	 * year are cleared so those sections hide.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String description;
					if ((info != null) && (info != StreamInfo.empty()))
					{
						String separator = System.getProperty("line.separator");
						boolean hasDescription = info.getSongTitle().length() > 0;
						// With stream info, a non-empty song title is added under the item title
						// with a blank line between them, e.g. "Station" and "Song" become
						// "Station", an empty line, "Song". The status section then lists online
						// or offline (status != 0 means online), listeners, peak, maximum and
						// bitrate, one per line.
						trackInfoTitle = hasDescription ? item.title + separator + separator + info.getSongTitle()
												 : item.title;
						description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
											  + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
											  + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
											  + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
											  + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						description = "";
					}
					trackInfoShoutcast = description;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back-press dismissal.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener ocl)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
												  .setMessage(message)
												  .setPositiveButton(android.R.string.ok, listener)
												  .setNegativeButton(android.R.string.cancel, listener)
												  .setOnCancelListener(ocl);
		builder.create().show();
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Hands the new playlist to the service, keeping the position of the track it plays
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing is sent when the service or the new playlist is null. When the service held no
		// playlist, the new one is given without copying state.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				// When the service's playlist does not match ours but isSameAs the new one, the
				// index of the service's current item is carried over. The old index is kept if it
				// still points at that item; otherwise the item is searched by identity, then by
				// URI, and an index found invalid leaves the new list's index unchanged.
				Playlist.ensureInitialized();
				if (!oldPlaylist.matches(playlist))
				{
					// The service plays another playlist; leave it alone
					if (!oldPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int playlistIndex = oldPlaylist.getCurrentIndex();
					if ((playlistIndex == -1)
								|| !AudioItem.areSame(oldPlaylist.getItem(playlistIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							playlistIndex = newPlaylist.indexOf(audioItem);
							if (playlistIndex == -1)
							{
								playlistIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							playlistIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playlistIndex))
					{
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// The playback state is copied from the service so the new list reports the same
				// state as the one it replaces.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Acts only when the service holds this playlist. The title is set only when the title view
	 * reference is null, which is the case after onStop or playTrack. The progress loop is started
	 * when the service is playing.
	 */
	private void syncPlaybackUi()
	{
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int p = audioService.getPosition();
				setTimeText(p != -1 ? TimeFormatter.format(p) : "0:00");
				if (audioService.isPlaying() && (timeCurrentView != null))
				{
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only while the service is playing this playlist; in every other case play
		// is shown.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRefreshItem()
	{
		// Without the menu item yet, remember to update it once the menu is created
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressRunning = false;
		}
		else
		{
			progressRunning = true;
		}
	}
}
