/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a bound AudioCacheService for downloads. The list is either built straight from resource
 * arrays or loaded and expanded by the Radio257299_PlaylistManager service, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. The list is handed to the playback service
 * either when the service connects or when a track is played. Clicks and context-menu choices then
 * become intents to those services. AudioServiceReceiver turns state, position and title
 * broadcasts into updates of the controls, the time text and the rows. onStart binds the service
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * every listener lives only while the screen is visible.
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

import com.mivorio.dev661033.app964542.AudioService.PlaybackState;
import com.mivorio.dev661033.app964542.Playlist.AdvanceReason;
import com.mivorio.dev661033.app964542.Playlist.ExpandMode;
import com.mivorio.dev661033.app964542.Playlist.RepeatMode;
import com.mivorio.dev661033.app964542.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio257299 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Context menu groups; the first three also serve as permission request codes.
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	/**
	 * The group id is matched against MenuItem.getGroupId() in onContextItemSelected, and the item
	 * id of every entry carries the playlist position of the row it was opened on.
	 */
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET_PROGRESS = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

	/**
	 * Ids for the managed dialogs: showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start a
	 * metadata fetch, and that fetch's callback later shows DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Kept apart from the context-menu request codes 1 to 3 so onActivityResult can tell the
	 * return from the system write-settings screen from a runtime permission result.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Playlist currently listed; it is replaced by the service's own instance when both describe
	 * the same list, so both sides then share one current index.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader pendingTask;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Together with pendingTrackIndex this remembers which sound action and which row are waiting
	 * for a permission; -1 means nothing is pending, and every finishing or cancelling path puts
	 * both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Replaced by applyToolbarColor when a text colour is passed in or when the toolbar theme
	 * attribute resolves to a theme.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBinding is raised as soon as bindService is called, so onStart does not bind a second
	 * time before onServiceConnected sets serviceBound; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before it acts.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Whether the playlist comes from expandable resources that must be loaded or expanded by the
	 * playlist manager; it is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a refresh animation was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean refreshAnimating;
	/**
	 * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
	 */
	private boolean needRefresh;
	/**
	 * True only on a fresh start not launched from the notification; the first code path that gets
	 * both a playlist and a service uses it once and then clears it.
	 */
	private boolean shouldAutoPlay;
	private boolean configChanging;
	private boolean timeBlinkState = false;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; it takes priority over
	 * shouldAutoPlay and is reset to -1 once it has been tried.
	 */
	private int autoPlayTrack = -1;
	private final Handler handler = new Handler();
	private CacheSyncTask cacheTask;
	private MenuItem refreshMenuItem;
	/**
	 * The trackInfo fields hold the contents and scroll offset of the track info dialog, so
	 * onSaveInstanceState and onCreate can rebuild the dialog after the activity is recreated.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	TrackInfoTask metadataTask;
	/**
	 * Compared by isNewHtml with a live stream's uri; when they are equal, no network fetch is
	 * started and empty stream info is shown. It is saved and restored across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * -1 until onCreate resolves the app name resource through AppInfo; share texts use it as the
	 * fallback name.
	 */
	int appNameRes = -1;
	private static boolean enabled = true;
	/**
	 * Shared by every instance for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	/**
	 * On connect, this either gives the service this playlist or adopts the service's matching
	 * playlist, then runs at most one pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance comes through the binder's serviceRef; the null checks below
			// allow for it being absent.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			// A service already paused on this playlist makes the time text start blinking at
			// once, just as a Paused broadcast would.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// A service with no playlist or an empty one takes this playlist, with player type 3
			// and auto-play off.
			if (playlist == null || audioService == null) return;
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList == null || serviceList.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else if (playlist.isSameAs(serviceList)) {
				// The service's instance replaces the local one so that its current index and
				// playback state drive the rows.
				playlist = serviceList;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(serviceList);
			}
			// Auto-play may only start when it interrupts nothing: the service is stopped, or it
			// is paused on some other playlist. A service paused on this same playlist gives
			// false, so the user's paused track is kept.
			boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && playlist.isSameAs(audioService.getPlaylist()) == false);
			// An explicit track wins over the generic auto-play of track 0, and both requests are
			// cleared whether or not playback started, so they run only once.
			if (autoPlayTrack >= 0) {
				if (canAutoPlay) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				shouldAutoPlay = false;
			}
			else if (shouldAutoPlay) {
				if (canAutoPlay) playTrack(0);
				shouldAutoPlay = false;
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Both cache calls use fixed file names; cacheBound records that the connection is
			// live.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.prefetchCache("Radio257299_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The pending loader is dropped together with the connection.
			cacheBound = false;
			pendingTask = null;
		}
	};
	// Toggles the visibility of the current time to make it blink.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time text between visible and invisible; timeBlinkState holds
			// the state the next tick will apply.
			if (currentTimeView != null) {
				if (timeBlinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkState = !timeBlinkState;
			}
		}
	});
	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 means the service has no position; the seek bar then gets
					// -1 and the time shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The seek bar is used as the posting view when it exists, and the time view
					// otherwise.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls and rows, handling one action per broadcast.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored while the service plays another playlist, so that playback
			// cannot change this screen's buttons, time or title.
			if (isPlayingPlaylist() == false) return;
			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
				// valueOf requires the extra to hold an exact PlaybackState name; a missing or
				// unknown name throws.
				final PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						// The seek bar is looked up lazily because onStop drops the reference.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlaybackButtons(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked on stop unless it already shows the "no track"
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlaybackButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlaybackButtons(false);
						// Pausing starts the blinking time; the Playing, Stopped and Preparing
						// cases stop it and leave the time visible.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Preparing:
						// While preparing, the title comes from the service and the time is reset
						// to "0:00".
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlaybackButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// Every state change rebinds all rows so each row's per-track play state is
				// redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra is formatted with TimeFormatter; 0 is used when the extra
					// is missing.
					final int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					final int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the "no track" string. Non-empty text is blanked
				// when the service is stopped and the title does not already show "no track", so a
				// stale title is not shown after a stop.
				if (text == null || text.length() == 0) text = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
				setTrackTitle(text);
			}
			else if (!"com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch, because TRACK_CHANGED is excluded above; a
				// missing message leaves the title as it is.
				String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
				if (text != null) setTrackTitle(text);
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes the results of the playlist manager's load, expand, save and error actions.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: the service adopts the new list only
				// if it has no playlist or holds the one this screen showed.
				final boolean attach = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// A loaded list always gets repeat OFF and the stored shuffle mode, whatever was
				// saved with it.
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Radio257299_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service's index and state move to the new list before the
					// adapter rebinds, then the list is saved back through the manager.
					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylist();

					// Sets the service's playlist again when attach is true, after
					// syncServicePlaylist may already have done so.
					if (attach) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved copy, the list is expanded from resources again; that also
				// starts the refresh animation.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED but without saving here, since the expand
				// request already asked for SAVE_AFTER_EXPANDING; the refresh animation is stopped
				// even when no list is available.
				final boolean attach = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Radio257299_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();

					if (attach) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if (!"com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.broadcast.ERROR".equals(action)) {
				// SAVED broadcasts are excluded above. For ERROR, only an expanding failure needs
				// action, and that action is stopping the refresh animation.
				final String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must be an exact PlaylistStatus name, or valueOf throws.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs in the background and brings each playlist item's cache flag and status in line with
	 * the files on disk and the service's playback. It returns true if it changed anything, so
	 * onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio257299 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean flagChanged = false;
			// Nothing is done without a playlist and a bound cache service.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cache = CacheSettings.isCacheEnabled();
				boolean prefetch = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), so no row counts as current.
					final AudioItem current = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameAs(current);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// An item flagged as cached loses the flag when caching is off or
								// its file is gone.
								if (cacheItem.cached) {
									if (!(cache && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(uri, false);
										flagChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download that is not flagged yet gets the flag if
									// caching is on and the file exists; otherwise its status goes
									// back to NONE.
									if (cache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									flagChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With downloading enabled, queued items are started, but only if
								// they are downloadable and not live streams.
								if (prefetch && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && item.type.isLiveStream() == false) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!playlistMatches || !isCurrent)) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item is moved to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									flagChanged = true;
								}
							}
							// The current item's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state the loop
							// continues without setting flagChanged.
							if (playlistMatches && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused() == false) {
									// Neither playing nor paused, so this item's status is left
									// alone.
									continue;
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								flagChanged = true;
							}
						}
					}
				}
				else {
					// Without the playback service, only the flag and file checks run, with no
					// playback statuses.
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached item whose file is still usable needs no change and
								// does not count as changed.
								if (cacheItem.cached) {
									if (cache && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								}
								else {
									// Only DOWNLOADED items are looked at; every other state is
									// skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
									if (cache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								flagChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(flagChanged);
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled run must not redraw the rows.
			if (isCancelled()) return;
			if (changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Cache file names are resolved through the cache service's getCachePath; a null or empty
	 * name, or no bound service, gives false.
	 */
	private boolean cacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Gives newPlaylist to the service, carrying over the current index and playback state from
	 * the playlist the service holds. It does nothing if the service holds an unrelated list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				// Compared with the field playlist, not with the argument; from the broadcast
				// receivers these are the same object, because the field is set first.
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// The old index is kept only if it still points at the service's current item.
					// Otherwise the item is looked up in the new list, first by identity and then
					// by uri. For example, if the service plays the item with uri "b" and the new
					// list holds "a", "b", then indexOfUri gives 1.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// Copied whenever the service already had a playlist, even a matching one.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reads true only for a non-null string that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && html.equals(lastBadHtml) == false;
	}

	/**
	 * Fills the track info fields and shows the dialog. Posting to the handler, which was created
	 * with the activity on the main thread, means it can be called from any thread the metadata
	 * tasks report on.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		metadataTask = null;
		trackInfoItem = null;
		// The progress dialog is removed before the info dialog is shown.
		if (handler != null) handler.post(new Runnable() {
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// Empty or missing stream info shows only the item title and leaves the
				// trackInfoShoutcast text empty.
				if (info == null || info == StreamInfo.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else {
					// The song title, when there is one, is added after a blank line: title "A"
					// and song "B" give "A", an empty line, then "B". Listener counts and bitrate
					// are joined line by line below.
					String eol = System.getProperty("line.separator");
					trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol +
							eol + info.getSongTitle() : item.title;
					trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) + eol +
							getString(R.string.metadata_current_listeners, info.currentListeners,
									info.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
							getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
							getString(R.string.metadata_bitrate, info.bitrate);
				}
				// Artist, album and year are always blank here, so onPrepareDialog hides those
				// sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * Binds the playlist to the list, scrolls back to the saved row, then runs the same one-time
	 * auto-play rule as the service connection.
	 */
	private void updateAdapter() {
		if (recyclerView == null) return;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The adapter is created only once; later calls just hand it the new playlist.
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio257299);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) ((PlaylistAdapter)adapter).setPlaylist(playlist);
		}
		// "listIndex" is written by savePlaybackState; it is 0 when nothing is stored.
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		// Auto-play needs both a playlist and a service, so it waits for whichever arrives second.
		if (playlist == null || audioService == null) return;
		// Playback starts only if the service is stopped, or paused on another list; for example,
		// a service paused on this list leaves autoPlayTrack unused.
		if (autoPlayTrack >= 0) {
			boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && serviceMatches == false)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (shouldAutoPlay) {
			// Plays track 0 under the same rule; the shared shouldAutoPlay reset below then runs.
			boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && serviceMatches == false)) {
				playTrack(0);
			}
		}
		else {
			return;
		}
		shouldAutoPlay = false;
	}

	/**
	 * Stores PLAYLIST_MODE and REPEAT_MODE under this fixed preference file name, so the modes
	 * outlive the activity.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, then stores its name.
	 * A toast is shown only for a non-empty message; the options menu passes null.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		else servicePlaylist = null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * The service gets the repeat mode through its own setter, the local playlist gets the field,
	 * and the name is stored for later.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * The static setCurrentPlaylist hand-off must come before startService, because the SAVE
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.action.SAVE", null,
				this, Radio257299_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257299_playlist.json");
		Radio257299_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A stored mode wins; without one, the playlist's mode, then the service's, then SEQUENTIAL. A
	 * stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode() {
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		ShuffleMode shuffleMode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays given as extras. The
	 * result comes back as PLAYLIST_EXPANDED or ERROR, and the list is saved once it has been
	 * expanded.
	 */
	private void expandPlaylist() {
		final Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio257299_PlaylistManager.class);
		// This expander gets no resources; it only sets the path, modes and id of the list the
		// manager fills in.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio257299/radio_playlist_964542_661033_257299";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio257299_PlaylistManager.setCurrentPlaylist(expander.build());
		// The manager receives resource ids, not contents, and reads the arrays itself.
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257299_track_files);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257299_track_titles);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257299_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257299_track_types);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257299_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * Starts the service playing one row of this playlist, binding first if needed. The row's item
	 * is read from the adapter, so nothing happens before the adapter exists or the service is
	 * bound.
	 */
	private void playTrack(int position) {
		RecyclerView.Adapter adapter;
		AudioItem item;
		// The current index is moved even when playback cannot start below.
		if (playlist != null) playlist.setCurrentIndex(position);
		adapter = recyclerView.getAdapter();
		if (adapter != null) item = ((PlaylistAdapter) adapter).getItem(position);
		else item = null;
		if (item == null || audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
		startService(intent);
		// Clearing the cached view makes updateNowPlaying look it up again and rewrite the title,
		// since it only sets the title when this reference is null.
		trackTitleView = null;
		// When not yet bound, binding with the play intent lets onServiceConnected refresh the
		// controls later.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else {
			updateNowPlaying();
		}
	}

	/**
	 * Second step of the sound chain: it makes sure storage may be written, then sets the sound.
	 * The action type doubles as the permission request code, so onRequestPermissionsResult can
	 * resume it.
	 */
	private void requestStoragePermissionThenSet(final int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		// Without the permission the method returns here; the sound is set later from
		// onRequestPermissionsResult if the user grants it.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, an explanation is shown first; OK requests with the
			// pending code, and Cancel or dismiss clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface _dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Yes confirmation
										ActivityCompat.requestPermissions(Radio257299.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// No confirmation
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// First-time request; the type is the request code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}
		// Already granted, so the sound is set at once.
		switch (type) {
			case CONTEXT_MENU_RINGTONE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// A finished action must not be resumed by a later result.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Finishes the storage step for codes 1 to 3 using the saved pendingTrackIndex. Other codes go
	 * to the superclass, and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case CONTEXT_MENU_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared even for codes this screen does not own.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * First step of the sound chain on devices that check write-settings access. OK opens the
	 * system screen, and onActivityResult continues with the storage step.
	 */
	private void requestWriteSettingsThenSet(final int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface _dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Send user to settings panel.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri points the settings screen at this app's own
								// entry.
								intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
								Radio257299.this.startActivityForResult(intent,
										REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the item is not a live stream, and that a ringtone has a phone. The first
	 * failure shows a toast; if all pass, SetRingtoneService gets the item, the folder and the
	 * type.
	 */
	private void setTrackAsSound(int index, int type) {
		String message;
		AudioItem item;
		final String storageState = Environment.getExternalStorageState();
		// Mounted storage is required, because the sound file is written there.
		if (Environment.MEDIA_MOUNTED.equals(storageState) == false) {
			message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		// An out-of-range index leaves item null and is reported by the check below.
		if (playlist != null) {
			item = null;
			if (playlist.isValidIndex(index)) item =	playlist.getItem(index);
		}
		else {
			message = getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (item == null) {
			message = getString(R.string.error_could_not_get_selected_item);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			message = getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		// Only ringtones need telephony; notification and alarm sounds are allowed without it.
		if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
			message = getString(R.string.unable_to_set_ringtone_on_wifi);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		// The item is passed as a Parcelable extra together with the playlist folder.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to labels and throws for any other value.
	 */
	private String getRingtoneTypeLabel(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * True only when both exist and the service's playlist describes the same list as this screen.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime write-settings check, so writing is always
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	// Devices without a telephony radio report PHONE_TYPE_NONE.
	private boolean hasPhone() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone.
		if (telMgr == null) return true;
		if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
		return true;
	}

	/**
	 * The time view is looked up on first use and cached.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * Refreshes the title, time, progress polling and buttons from the service, but only when the
	 * service plays this playlist.
	 */
	private void updateNowPlaying() {
		if (audioService == null) return;
		if (isPlayingPlaylist() == false) return;
		// Without a track, only the time is reset; the buttons are still updated at the end.
		if (audioService.hasTrack()) {
			// The title is written only when the cached view was cleared, by onStop, by playTrack
			// or on first use.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			final int position = audioService.getPosition();
			if (position != -1) {
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				setCurrentTimeText("0:00");
			}
			// Starts one-second polling while playing; progressUpdater stops reposting itself when
			// playback stops.
			if (audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		}
		else {
			setCurrentTimeText("0:00");
		}
		updatePlaybackButtons(audioService.isPlaying());
	}

	/**
	 * Play and pause are shown alternately, never both.
	 */
	private void updatePlaybackButtons(boolean isPlaying) {
		// A service playing another playlist counts as not playing here, so this screen shows
		// Play.
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the share text from the track's title, artist, album and year, adds the uri when it
	 * can be shared, and wraps the result in the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningTo;
		if (item == null) {
			listeningTo = "";
		}
		else {
			String text = "";
			// Details go in brackets after the title, joined with ", ": title "T" with artist "A"
			// and album "B" gives "T (A, B)", and with album "B" alone gives "T (B)".
			if (item.title != null && item.title.length() > 0) {
				listeningTo = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// With no details there are no brackets and the title stands alone.
				if (hasArtist || hasAlbum || hasYear) {
					listeningTo = listeningTo + " (";
					if (hasArtist) {
						listeningTo = listeningTo + artist;
						if (hasAlbum) listeningTo = listeningTo + ", " + album;
						if (hasYear) listeningTo = listeningTo + ", " + year;
					}
					else if (hasAlbum) {
						listeningTo = listeningTo + album;
						if (hasYear) listeningTo = listeningTo + ", " + year;
					}
					else if (hasYear)
						listeningTo = listeningTo + year;
					listeningTo = listeningTo + ")";
				}
				// A shareable uri is added after a space, for example "T (A, B) " followed by the
				// uri.
				if (item.hasShareableUri()) {
					text = listeningTo.length() > 0 ? listeningTo + " " : listeningTo;
					text += item.uri;
				}
				else {
					text = listeningTo;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				// Without a title, the uri alone is used; with neither, the text is empty.
				text = item.uri;
			}
			listeningTo = text;
		}
		// Even an empty result is passed through the listening_to format string.
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * statusText is stored even when the view is missing, so the text survives in the saved state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * One listener serves both buttons; callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(final String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * A single Toast is reused, so quick repeated toggles replace its text instead of queueing
	 * toasts.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0) return;
		// Created once with empty text; the real text is set just before each show.
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Builds "radio_event" from the lowercased type name.
	 */
	private static String getEventName() {
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * Negative positions are ignored; any other row tap starts playing that row.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved copy is young
	 * enough.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.action.LOAD", null,
				this, Radio257299_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257299_playlist.json");
		// The age limit is in milliseconds; 86400000 is 24 hours.
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Stores the scroll row, the playback state and the current index in the activity's own
	 * preferences; updateAdapter reads the row back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible; it is stored as 0 so the scroll restore stays in
			// range.
			if (listIndex == -1) listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * When the menu item exists, its action view is expanded and the flag cleared. Otherwise the
	 * flag is set, so onCreateOptionsMenu starts the animation once the item is there.
	 */
	private void startRefreshAnimation() {
		boolean enable;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			enable = false;
		}
		else {
			enable = true;
		}
		refreshAnimating = enable;
	}

	/**
	 * Collapses the item if it exists and always clears the deferred flag.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Entries are added only for a valid row; each entry's item id is the row position, for use in
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		// An invalid row gets no menu entries at all.
		if (playlist == null || playlist.isValidIndex(position) == false) return;
		item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item.
			menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
		}
		else menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also needs telephony, just as setTrackAsSound does.
		if (ringtoneAllowed && hasPhone())
			menu.add(CONTEXT_MENU_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
					R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(CONTEXT_MENU_SHARE, position, 0,
					R.string.audio_context_menu_share);
	}

	/**
	 * On return from the write-settings screen, the access is checked again. Without it the
	 * pending action is dropped; with it the chain goes on to the storage step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			// The result code is not used; only the current write-settings access decides.
			if (canWriteSettings() == false) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
				// Both pending values must still be set; a cancelled dialog would have cleared
				// them.
				requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play, pause and stop always go to the service. Previous and
	 * next go to the service only while it plays this playlist; otherwise they just move the local
	 * cursor.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes the playlist's current index, or 0 when there is no playlist.
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// With the service on another list, only the local current index moves and the rows
			// redraw, and no playback starts.
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes, reading the stored mode first.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(ShuffleMode.SHUFFLE, message);
			}
			else {
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(ShuffleMode.SEQUENTIAL, message);
			}
		}
		else if (id == R.id.indicator_repeat) {
			String message;
			RepeatMode repeatMode;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					repeatMode = RepeatMode.ONE_TRACK;
					break;
				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					repeatMode = RepeatMode.ALL_TRACKS;
					break;
				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					repeatMode = RepeatMode.OFF;
					break;
				default:
					return;
			}
			setRepeatMode(repeatMode, message);
		}
	}

	/**
	 * Runs the chosen context action for the row given by the item id. Cases that end with break
	 * still return true at the bottom, so the superclass sees only id -1 and unknown groups.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// An id of -1 is not a row position.
		if (position == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneAllowed) {
					// Write-settings access is checked first; once it is granted,
					// requestStoragePermissionThenSet handles storage and then sets the sound.
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(CONTEXT_MENU_RINGTONE, position);
					}
					else {
						requestWriteSettingsThenSet(CONTEXT_MENU_RINGTONE, position);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(CONTEXT_MENU_NOTIFICATION_SOUND, position);
					}
					else {
						requestWriteSettingsThenSet(CONTEXT_MENU_NOTIFICATION_SOUND, position);
					}
					return true;
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(CONTEXT_MENU_ALARM_SOUND, position);
					}
					else {
						requestWriteSettingsThenSet(CONTEXT_MENU_ALARM_SOUND, position);
					}
					return true;
				}
				break;
			// Shares the row's text with ACTION_SEND; only an empty text falls back to "listening
			// to" plus the app name.
			case CONTEXT_MENU_SHARE:
				if (shareAllowed) {
					String message;
					String listeningTo;
					Intent intent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							listeningTo = buildListeningText(trackItem);
							// The fallback uses the app name resolved in onCreate.
							message = listeningTo.length() == 0 ? getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameRes)) : listeningTo;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							message = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
					else {
						message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			// Showing the progress dialog makes onPrepareDialog start the metadata fetch for
			// trackInfoItem.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						trackInfoItem = trackItem;
						// trackInfoItem must be set before showDialog, because onPrepareDialog
						// reads it.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Downloads only items that are downloadable and not live streams, without starting
			// playback.
			case CONTEXT_MENU_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (trackItem.isDownloadable() && trackItem.type.isLiveStream() == false) {
							// A bound cache service is called directly; otherwise an intent starts
							// the service with the uri.
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri);
								return true;
							}
							Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
				}
				break;
			// Queues a download together with a PendingIntent that starts playback of this row
			// when the download is done, and another PendingIntent that reloads the saved
			// playlist.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (trackItem.isDownloadable() && trackItem.type.isLiveStream() == false) {
							// Each PendingIntent gets a new request code from IdGenerator, because
							// Android treats PendingIntents with equal intents and equal request
							// codes as one token, and intent equality ignores extras.
							int requestCode = IdGenerator.next();
							Playlist selectedPlaylist = playlist;
							AudioItem selectedTrack = trackItem;
							int selectedOffset = position;
							String selectedTrackTitle = selectedTrack.title;
							Intent audioIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
							audioIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", selectedOffset);
							audioIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
							if (selectedPlaylist != null) {
								audioIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", selectedPlaylist.id);
							}
							audioIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257299_PlaylistManager.getActionPrefix());
							if (selectedTrackTitle != null && selectedTrackTitle.isEmpty() == false) {
								audioIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", selectedTrackTitle);
							}
							// The load intent lets the playback side reload the saved playlist
							// file when it handles the play request.
							Intent loadIntent = Radio257299_PlaylistManager.createLoadIntent(
									this, "Radio257299_playlist.json");
							audioIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							// A null PendingIntent is reported as a failure to start the audio
							// service.
							PendingIntent autoplayIntent = PendingIntent.getService(this,
									requestCode, audioIntent, 0);
							if (autoplayIntent != null) {
								// Without a bound cache service, the same request goes out as a
								// DOWNLOAD intent with AUTOPLAY set.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(trackItem.uri, false, true, autoplayIntent);
								}
								else {
									Intent cacheIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
									cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(cacheIntent);
								}
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;
			// Sets the stored progress of the row's uri to zero. If the row is the service's
			// current track, the service's position is reset as well.
			case CONTEXT_MENU_RESET_PROGRESS:
				if (audioService != null && playlist != null) {
					boolean handled = false;
					// The service position is touched only if the service plays this playlist and
					// this row is the current one.
					boolean playlistMatches = (playlist.isSameAs(audioService.getPlaylist())) &&
							playlist.isCurrentIndex(position);
					if (playlistMatches) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							String uri = playlist.getUri(position);
							audioCacheService.setProgress(uri, 0);
						}
						handled = true;
					}
					else if (audioCacheService != null) {
						// For any other row, only the cached progress is cleared, and only while
						// the cache service is bound.
						String uri = playlist.getUri(position);
						audioCacheService.setProgress(uri, 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(trackItem.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			// Play and resume both start the row from playTrack.
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_RESUME:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop reach the service only for the current row of the playlist it is
			// playing.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null) {
					if (playlist != null) {
						boolean playlistMatches = (playlist.isSameAs(audioService.getPlaylist())) &&
								playlist.isCurrentIndex(position);
						if (playlistMatches) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null) {
					if (playlist != null) {
						boolean playlistMatches = (playlist.isSameAs(audioService.getPlaylist())) &&
								playlist.isCurrentIndex(position);
						if (playlistMatches) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every case that reaches this line is reported as handled.
		return true;
	}

	/**
	 * Sets up the share and refresh items and starts a refresh animation that was waiting for the
	 * refresh item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is set to show always as an action, with its icon.
		if (shareMenuShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				final int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
				shareMenuItem.setShowAsAction(showAsAction);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(showAsAction);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Only expandable playlists keep the refresh item; without it, refreshMenuItem is null and
		// animation requests are held back.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass's three-argument overload finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Loads the content ad into this layout after the superclass's delayed-ad step.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257299_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Radio");
	}

	/**
	 * Asks the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this,	"material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The controls are inflated before the buttons are looked up, and saved state is restored
	 * before deciding on auto-play and how to get the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257299_activity_title);

		// The stub is swapped for the radio controls; if inflation returns nothing, the stub is
		// hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the stub's own id on the inflated layout.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) controlsStub.setVisibility(View.GONE);
		}

		// Only play, pause and stop get click listeners here.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Initialize the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size means content changes do not resize the list.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks appNameRes as not resolved yet.
		if (appNameRes == -1) appNameRes = AppInfo.getAppNameRes(this);

		// Records whether a track info dialog was open or in progress; either one makes the
		// playlist load below pass 0 instead of a day.
		boolean lastProgressSaved = false;
		// A recreated activity takes the dialog, title and refresh state from the bundle written
		// by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastProgressSaved = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) lastProgressSaved = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The intent's auto-play track counts only on a fresh start, so that recreating the
			// activity does not start playback again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Launches from the notification never auto-play.
		shouldAutoPlay = (savedInstanceState == null) && !fromNotification;
		// A new load or build starts only when the manager is not already loading; otherwise its
		// pending broadcast will deliver the list.
		if (Radio257299_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257299_track_types,
					R.array.Radio257299_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is one day; this value is passed as loadPlaylist's maximum age.
				long maxAge = showingTrackInfo || lastProgressSaved ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else {
				// Non-expandable lists are built straight from the resource arrays and bound at
				// once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio257299/radio_playlist_964542_661033_257299";
				expander = expander.withResources(this, R.array.Radio257299_track_files,
						R.array.Radio257299_track_titles,
						R.array.Radio257299_track_descriptions,
						R.array.Radio257299_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				updateAdapter();
			}
		}
		else {
			// While the manager is busy, only the flags are rebuilt, and only on a fresh start.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio257299_track_types,
						R.array.Radio257299_track_files);
			}
			// A running expand shows the refresh animation.
			if (Radio257299_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current rotation is stored in lastRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			int rotation = display.getRotation();
			lastRotation = rotation;
		}

		// -1 means no toolbar text colour yet, so the colours come from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * A running metadata task is cancelled so it cannot post into a finished activity.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Builds the two managed dialogs; the track info view is kept so that onPrepareDialog and
	 * onSaveInstanceState can reach it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog b = new ProgressDialog(this);
				b.setMessage(getString(R.string.getting_track_info));
				b.setIndeterminate(true);
				// Cancelling the progress dialog stops the metadata task and forgets the item;
				// this happens only while a task is running.
				b.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				d = b;
				break;
			}
			// Closing the track info dialog by OK or by cancel clears showingTrackInfo, so it is
			// not restored later.
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
				b.setView(trackInfoView);
				b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface _dialog, int which) {
						showingTrackInfo = false;
					}
				});
				b.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				d = b.create();
				break;
			}
			default:
				d = super.onCreateDialog(id);
				break;
		}
		return d;
	}

	/**
	 * For the info dialog, each section is filled from the trackInfo fields. For the progress
	 * dialog, a metadata fetch is started according to the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section's heading, divider line and text are shown together, or hidden
		// together when the field is empty.
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			String text;
			TextView view;
			view = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (view != null) {
				text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title);
				view.setText(text);
			}
			// The variable names say title, but these are the artist section's heading and
			// divider.
			View titleBar = trackInfoView.findViewById(R.id.artist_heading);
			View titleLine = trackInfoView.findViewById(R.id.artist_line);
			view = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (titleBar != null) titleBar.setVisibility(View.VISIBLE);
				if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
				if (view != null) {
					text = trackInfoArtist;
					view.setText(text);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (titleBar != null) titleBar.setVisibility(View.GONE);
				if (titleLine != null) titleLine.setVisibility(View.GONE);
				if (view != null) view.setVisibility(View.GONE);
			}
			titleBar = trackInfoView.findViewById(R.id.album_heading);
			titleLine = trackInfoView.findViewById(R.id.album_line);
			view = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (titleBar != null) titleBar.setVisibility(View.VISIBLE);
				if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
				if (view != null) {
					text = trackInfoAlbum;
					view.setText(text);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (titleBar != null) titleBar.setVisibility(View.GONE);
				if (titleLine != null) titleLine.setVisibility(View.GONE);
				if (view != null) view.setVisibility(View.GONE);
			}
			titleBar = trackInfoView.findViewById(R.id.year_heading);
			titleLine = trackInfoView.findViewById(R.id.year_line);
			view = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (titleBar != null) titleBar.setVisibility(View.VISIBLE);
				if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
				if (view != null) {
					text = trackInfoYear;
					view.setText(text);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (titleBar != null) titleBar.setVisibility(View.GONE);
				if (titleLine != null) titleLine.setVisibility(View.GONE);
				if (view != null) view.setVisibility(View.GONE);
			}
			titleBar = trackInfoView.findViewById(R.id.shoutcast_heading);
			titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
			view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (titleBar != null) titleBar.setVisibility(View.VISIBLE);
				if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
				if (view != null) {
					text = trackInfoShoutcast;
					view.setText(text);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (titleBar != null) titleBar.setVisibility(View.GONE);
				if (titleLine != null) titleLine.setVisibility(View.GONE);
				if (view != null) view.setVisibility(View.GONE);
			}
			titleBar = trackInfoView.findViewById(R.id.description_heading);
			titleLine = trackInfoView.findViewById(R.id.description_line);
			view = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (titleBar != null) titleBar.setVisibility(View.VISIBLE);
				if (titleLine != null) titleLine.setVisibility(View.VISIBLE);
				if (view != null) {
					text = trackInfoDescription;
					view.setText(text);
					view.setVisibility(View.VISIBLE);
					// Scrolling is posted so it runs after layout, restoring the offset saved by
					// onSaveInstanceState.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (titleBar != null) titleBar.setVisibility(View.GONE);
				if (titleLine != null) titleLine.setVisibility(View.GONE);
				if (view != null) view.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO && trackInfoItem != null) {
			// Live streams use StreamInfoTask, assets use AssetMetadataTask on an opened file
			// descriptor, and other items use RemoteMetadataTask. All three report to
			// showTrackInfo.
			String location = null;
			final AudioItem item = trackInfoItem;
			// A live stream whose uri equals lastBadHtml gets empty info at once, with no fetch.
			if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					trackInfoItem = item;
					TrackInfoTaskListener callback = new TrackInfoTaskListener() {
						@Override
						public void onTrackInfo(StreamInfo info) {
							showTrackInfo(item, info);
						}
					};
					StreamInfoTask task = new StreamInfoTask(callback);
					metadataTask = task;
					String[] uris = new String[1];
					uris[0] = item.uri;
					task.execute(uris);
				}
				else {
					// This call posts the dialog switch to the handler.
					showTrackInfo(item, StreamInfo.empty());
				}
			}
			else {
				trackInfoItem = item;
				TrackInfoTaskListener callback = new TrackInfoTaskListener() {
					@Override
					public void onTrackInfo(StreamInfo info) {
						showTrackInfo(item, info);
					}
				};
				// Asset items are read locally through an AssetFileDescriptor, not over the
				// network.
				if (item.isAsset()) {
					AssetMetadataTask trackInfoTask = new AssetMetadataTask(callback);
					metadataTask = trackInfoTask;
					try {
						location = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A non-empty playlist folder is put before the uri: folder "music" and
						// uri "a.mp3" open "music/a.mp3".
						if (folder != null && "".equals(folder) == false) {
							location = folder + "/" + location;
						}
						AssetFileDescriptor fd = getAssets().openFd(location);
						trackInfoTask.execute(fd);
					}
					catch (IOException e) {
						// When the asset cannot be opened, the task is dropped and the dialog
						// switches to empty info.
						e.printStackTrace();
						metadataTask = null;
						trackInfoItem = null;
						if (handler != null) handler.post(new Runnable() {
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showTrackInfo(item, StreamInfo.empty());
							}
						});
					}
				}
				else {
					// Remote items are fetched by uri in the background.
					RemoteMetadataTask task = new RemoteMetadataTask(callback);
					metadataTask = task;
					String[] uris = new String[1];
					uris[0] = item.uri;
					task.execute(uris);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Without an item, as after recreation with no saved item, the progress dialog is
			// replaced by empty info.
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						showTrackInfo(AudioItem.empty(), StreamInfo.empty());
					}
				});
			}
		}
	}

	/**
	 * Repeat, shuffle, jump, share, stop and refresh items; anything left unhandled falls back to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) setRepeatMode(RepeatMode.OFF, null);
				else handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) setRepeatMode(RepeatMode.ONE_TRACK, null);
				else handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) setRepeatMode(RepeatMode.ALL_TRACKS, null);
				else handled = false;
				break;
			// Shuffle changes are applied but reported unhandled, so the superclass also gets the
			// item.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Shares the service's now-playing text plus a shareable uri when the service has a
			// track, otherwise the playlist's current item. An empty text falls back to the app
			// name.
			case R.id.share:
				String listeningTo = "";
				// The "no track" text is not shared as a title.
				if (audioService != null && audioService.hasTrack()) {
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							trackTitle.equals(getString(R.string.no_track)) == false) {
						listeningTo = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (listeningTo.length() > 0) listeningTo += " ";
						listeningTo += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the playlist has a current index.
					listeningTo = buildListeningText(playlist.getCurrentItem());
				}
				String message = listeningTo.length() == 0 ? getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameRes)) : listeningTo;
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent2 = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent2);
				}
				break;
			// The scroll position is saved before the list is expanded again.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				handled = false;
				break;
		}
		// Returns true only when the superclass handled the item.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			if (handled) return true;
			return false;
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saving here keeps the scroll and track state even if the process is ended later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * When returning to an expandable list, the manager's status picks the action: expand again
	 * after EXPANDED, or load the saved copy after SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed only for expandable lists.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257299_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Stores everything onCreate reads back, including the dialog's live scroll offset.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Set when the system keeps state across a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the playback service once and registers the three local receivers, each guarded by
	 * null so registration never happens twice. onStop undoes all of them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Read from PodcastPreferences; the intents here still carry player type 3.
		playerType = PodcastPreferences.getPlayerType(this);
		// Guarded so that a bind already in progress is not repeated.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The filter covers every action AudioServiceReceiver checks, plus TRACK_CHANGED.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
			// The default category is added to each filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257299.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Updates the controls right away when the service is already bound.
		updateNowPlaying();
	}

	/**
	 * Saves the list when the manager is idle, cancels the cache sync, unbinds, unregisters the
	 * receivers and drops view references so onStart begins from a known state.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is busy.
		if (playlistExpandable && Radio257299_PlaylistManager.isBusy(this) == false) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both flags are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Dropping these makes the next updateNowPlaying look the views up again and rewrite the
		// title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A background colour of -1 leaves the controls' background unchanged; the text colour is
	 * applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		LinearLayout controlsLayout;
		// The controls strip takes the toolbar's background colour.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(textColor);
	}

	/**
	 * Colours the play, pause and stop buttons and the title and time texts, using the given text
	 * colour or, for -1, the toolbar theme's primary colour.
	 */
	private void applyToolbarColor(int textColor) {
		// -1 reads the primary colour from the toolbar theme; a theme id of 0 leaves themeColor
		// unchanged.
		if (textColor == -1) {
			final int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, theme));
			}
		}
		else {
			themeColor = textColor;
		}

		// The accent starts as the theme colour and changes only when a toolbar theme resolves.
		accentColor = themeColor;
		final int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, theme), themeColor);
		}
		// Buttons are tinted with SRC_IN, so their icon shapes take the theme colour.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView view = (TextView) findViewById(R.id.track_title);
		if (view != null) view.setTextColor(themeColor);
		view = (TextView) findViewById(R.id.time_current);
		if (view != null) view.setTextColor(themeColor);
		button = (ImageView) findViewById(R.id.stop);
		if (button != null) button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
