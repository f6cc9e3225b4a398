/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with play, pause, stop, previous, next, shuffle and repeat controls. The playlist is either
 * built at once from resource arrays in onCreate or produced by the Radio257293_PlaylistManager
 * service, whose load, expand and save results come back as local broadcasts; a list arriving that
 * way is passed on to the audio service unless the service already plays a different list. Audio
 * service broadcasts drive the buttons, seek bar, time text and title, while progressUpdater polls
 * the position every second during playback and blinkTimer flashes the time while paused. Context
 * menu entries fetch track info through async tasks into a dialog, share text, set a track as a
 * system sound after permission checks, or pass download work to AudioCacheService. Binding and
 * receiver registration happen in onStart and are undone in onStop, so service broadcasts reach
 * the activity only while it is started.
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
 * Implements the PlaylistAdapter click and context menu listeners, so the adapter reports row taps
 * and menu creation back here, where the playlist and service references live;
 * View.OnClickListener covers the transport buttons and the shuffle and repeat indicators.
 */
public class Radio257293 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; it is saved as "StatusText" and compared against the
	 * no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
	 * connection completes, so code that touches it checks for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Tracks the cache service connection; onServiceDisconnected resets it along with
	 * playbackMonitor.
	 */
	private boolean cacheBound;
	/**
	 * When this is null, the download, play-after-download and delete context actions send intents
	 * to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop, so a reconcile pass never outlives the started state.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields below hold the text the info dialog shows; showTrackInfo and
	 * TrackMetadataListener fill them, onPrepareDialog reads them, and
	 * onSaveInstanceState/onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is set before showDialog(DIALOG_PROGRESS), read by
	 * onPrepareDialog to choose a task, and saved as "GettingTrackInfo" so a recreated activity
	 * reopens the info flow.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; the progress dialog's cancel listener and onDestroy cancel it, and the
	 * result callbacks clear it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL that isNewHtml rejects; it is saved under "LastBad7Html" and, being volatile, can be
	 * read across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager; onStop then saves the list and
	 * onRestart may reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification; it is cleared once the
	 * auto-play decision is made, so playback starts at most once.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;  // true if caching instance for configuration change
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item while needRefreshAction is true; the
	 * refresh animation helpers act on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation request made before the menu existed, so onCreateOptionsMenu
	 * can start it; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is on screen; its OK and cancel handlers clear it, and
	 * onPrepareDialog leaves the dialog unfilled when it is false.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader playbackMonitor;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	@SuppressWarnings("FieldCanBeLocal")
	int appNameRes = -1;
	/**
	 * pendingRingtoneType and pendingItemIndex hold a system-sound request across permission
	 * prompts; -1 means none is pending. The type values 1, 2 and 3 also serve as permission
	 * request codes, so onRequestPermissionsResult can tell the sound type from the code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	@SuppressWarnings("FieldCanBeLocal")
	private Toast toast = null;
	/**
	 * accentColor and tintColor start at a fixed value that applyThemeColors replaces with theme
	 * or toolbar swatch colors.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * audioServiceBound becomes true in onServiceConnected; bindPending keeps onStart and
	 * playTrackAt from calling bindService again while a bind is in flight. onStop resets both
	 * after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags gate both the menu entries added in onCreateItemContextMenu and the matching
	 * cases in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Next visibility the blink runnable applies to the time view; it flips on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts onto the main thread; task callbacks
	 * use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, read only on a fresh launch; -1 means no
	 * track was requested.
	 */
	private int autoPlayIndex = -1;

	/** Receives results from the set ringtone service */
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

	/** Handles playlist manager broadcasts */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Dispatches on the playlist manager's broadcast action; the loaded and expanded paths
		 * adopt the manager's last playlist, while error paths only stop the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// A saved playlist was read: adopt it, reset repeat to OFF, apply the stored shuffle
			// mode, rebind the list view and save it back.
			if ("com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// replace the audio service playlist only if it has none or has the same one
				boolean replacePlaylist = (audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				// We need to copy the playlist options set in our list to the list created by the service:
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				// Shuffle comes from getPlayMode, which prefers the value stored in preferences,
				// so the user's choice survives a reload.
				Playlist.ShuffleMode shuffle = getPlayMode();
				// The manager hands over the list through this static slot; a null value means
				// nothing usable was produced and the activity keeps its current list.
				Playlist list = Radio257293_PlaylistManager.getLastPlaylist();

				if (list != null)
				{
					// use list from playlist manager
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					updateRecyclerAdapter();
					// savePlaylist stores this list as the manager's last playlist again and
					// starts a SAVE.
					savePlaylist();

					// replacePlaylist was computed before the playlist field was replaced, so it
					// compares the service's list with the activity's previous list.
					if (replacePlaylist)
					{
						// copy list to the audio service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Refreshes the time, title and buttons now that the service may be playing
					// this list.
					syncPlaybackUi();

					// A paused player resumes the blinking time display here as well as on the
					// Paused broadcast, because that broadcast may have been ignored while the
					// lists differed.
					if (audioService != null && isPlayerActive() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was available, so the list is rebuilt from resources;
				// expandPlaylist also starts the refresh animation.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// replace the audio service playlist only if it has none or has the same one
				boolean replacePlaylist = (audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));
				// We need to copy the playlist options set in our list to the list created by the service:
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlayMode();
				Playlist list = Radio257293_PlaylistManager.getLastPlaylist();

				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					// Unlike the loaded path there is no savePlaylist call here, because
					// expandPlaylist asks the manager to save after expanding.
					updateRecyclerAdapter();  // update the Recycler View

					if (replacePlaylist)
					{
						// copy list to the audio service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The animation stops whether or not the manager produced a list.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The extra must hold a PlaylistStatus constant name, because valueOf throws for
				// any other string.
				String statusText = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");

				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						// Only expansion errors stop the refresh animation, since expandPlaylist
						// is what starts it.
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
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

	/** Handles audio service broadcasts */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Applies audio service broadcasts to the controls, title and list rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this activity's playlist, so
			// playback of another list leaves this screen untouched.
			if (!isPlayerActive())
				return;

			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant, otherwise valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateName);

				switch (state)
				{
					// Stopped: the seek bar and time are reset, the play button shows, and the
					// time view is made visible again because blinking may have left it hidden.
					case Stopped:
						if ((seekBar==null))
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// A stopped player blanks the title unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					// Preparing: the title is shown at once, with the pause button and a zeroed
					// position.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						break;

					case Playing:
						// syncPlaybackUi posts progressUpdater, which keeps polling the position
						// once a second while the service plays.
						syncPlaybackUi(); // to start progress updater
						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused: the play button returns and the time text starts blinking until a
					// later state stops it.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();
						break;

					default:
						break;
				}

				// Rows are redrawn so the adapter can reflect the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
			{
				// Both branches format the position into the time text; the seek bar is moved only
				// when it is bound.
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String posText = TimeFormatter.format(pos);
					setTimeText(posText);
				}
				else
				{
					int pos = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					String posText = TimeFormatter.format(pos);
					setTimeText(posText);
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newTitle = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track; a non-empty text is blanked when the service is
				// stopped and the title does not already read no_track, which matches the Stopped
				// handling.
				if ((newTitle == null || newTitle.length() == 0))
					newTitle = getString(R.string.no_track);
				else if ((audioService!=null && audioService.getState()== AudioService.PlaybackState.Stopped) &&
					statusText!=null && (!statusText.equals(getString(R.string.no_track))))
					newTitle = "";

				setTrackTitle(newTitle);
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the title so it is visible in the controls.
				String error_message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");

				if (error_message != null)
					setTrackTitle(error_message);
			}
		}
	}

	/**
	 * Reconciles the cache entries of the playlist's items with the files on disk and the
	 * service's playback state, off the UI thread; it returns whether any entry changed, and
	 * onPostExecute then redraws the rows. The activity field must be set before it is executed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio257293 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			AudioCacheService cache;
			AudioItem activeItem;
			String uri;
			boolean changed, similar;

			// Without a playlist and a cache service there is nothing to reconcile, and the result
			// is false.
			if (activity.playlist != null && (cache = activity.audioCacheService) != null)
			{
				changed = false;
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isDownloadEnabled();

				if (activity.audioService != null)
				{
					// Only when the service plays this same list is its current item treated as
					// the active one; otherwise an empty item stands in, so the active checks
					// below do not apply.
					similar = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					activeItem = similar ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					// The loop checks isCancelled on each step, so the cancel in onStop ends a
					// long pass early.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
							continue;

						uri = item.uri;
						boolean active = item.isSameAs(activeItem);
						boolean downloaded;

						// Only entries the cache reports as downloaded have their flags and states
						// corrected.
						if (cache.isDownloaded(uri))
						{
							CacheItem cacheItem = cache.getCacheItem(uri);

							// A cached entry stays cached only if caching is enabled and its named
							// file still exists in the cache path; otherwise its flag is cleared.
							if (cacheItem.cached)
							{
								// If the item needs to be saved but there is no accessible cache, reset it:
								downloaded = cacheEnabled &&
									(activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());

								if (!downloaded)
								{
									cache.setFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// If the item is downloaded but is not supposed to be saved or cache access was denied, change to temp:
								downloaded = cacheEnabled &&
									(activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());

								if (downloaded)
									activity.audioCacheService.setFlag(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued downloads are queued again when downloading is enabled, but
							// only for downloadable items that are not live streams.
							if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.download(item.uri); // re-queue download
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
								(!similar || !active))
							{
								// Audio service is not the player so reset the state:
								cache.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The active item takes the service's state: STREAMING or PLAYING while
						// playing, PAUSED while paused; in any other state the entry is left
						// alone.
						if (similar && active)
						{
							// Audio service is playing or paused so update the state:
							CacheItem.CacheState state;

							if (activity.audioService.isPlaying())
							{
								// Audio service is playing so set state to playing:
								state = activity.audioService.isStreaming() ?
									CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if (!activity.audioService.isPaused())
								continue;
							else
								state = CacheItem.CacheState.PAUSED;

							cache.setStatus(uri, state);
							changed = true;
						}
					}
				}
				else
				{
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
							continue;

						uri = item.uri;

						if (cache.isDownloaded(uri))
						{
							CacheItem cacheItem = cache.getCacheItem(uri);

							if (cacheItem.cached)
							{
								// If the item needs to be saved but there is no accessible cache, reset it:
								boolean downloaded = cacheEnabled &&
									(activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());

								if (downloaded)
									continue;

								activity.audioCacheService.setFlag(uri, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// If the item is downloaded but is not supposed to be saved or cache access was denied, change to temp:
								boolean downloaded = cacheEnabled &&
									(activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());

								if (downloaded)
									activity.audioCacheService.setFlag(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							else {
								continue;
							}

							changed = true;
						}
					}
				}

				return new Boolean(changed);
			}
			else if (activity.playlist != null)
			{
				cache = activity.audioCacheService;
			}

			return new Boolean(false);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A null or false result leaves the rows as they are, and so does a cancelled task.
			boolean changed = result != null && (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is a ServiceBinder whose serviceRef yields the AudioService instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			syncPlaybackUi();

			// A paused service playing this list starts blinking the time at once, since no Paused
			// broadcast arrives just for binding.
			if (audioService!=null && isPlayerActive() &&
				audioService.getState()== AudioService.PlaybackState.Paused)
			{
				// Audio service is paused so set the blink timer to the active state:
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Decides whose playlist wins: an empty service list is replaced by this one, while a
			// matching service list is adopted so both sides share one index and state.
			if (playlist != null && audioService !=null)
			{
				// Don't overwrite a service playlist that has tracks:
				boolean replacePlaylist = false;
				Playlist list = audioService.getPlaylist();

				if (list == null || list.size() ==0)
					replacePlaylist = true;
				else if (playlist.isSameAs(list))
				{
					// Use the service playlist since it is the same one:
					playlist = list;
					replacePlaylist = false;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(list);
				}

				if (replacePlaylist)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// autoPlayIndex wins over autoPlayOnStart, and both are cleared so auto-play
				// happens once. It runs only when the service is stopped, or paused on another
				// list, as in updateRecyclerAdapter.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayIndex >= 0)
				{
					if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
						playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
						playTrackAt(0); // auto-play first track
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service switches to the audio cache file before the activity's own cache file is
			// prefetched, so the prefetch runs against the switched cache.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Use separate cache for audio:
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.prefetchCache("Radio257293_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playbackMonitor = null;
		}
	};

	/**
	 * Each tick applies blinkVisible and then flips it: with blinkVisible false the time view is
	 * hidden and the flag becomes true, so the next tick shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the service position and reposts itself after 1000 ms while the service plays; once
	 * playback stops it is not rescheduled, so it ends by itself.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int audioPosition = audioService.getPosition();

					// A position of -1 means it is unknown, and the text shows 0:00.
					if (audioPosition != -1)
					{
						seekBar.setProgress(audioPosition);
						String positionText = TimeFormatter.format(audioPosition);
						setTimeText(positionText);
					}
					else
					{
						// Audio position is unknown:
						seekBar.setProgress(audioPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int audioPosition = audioService.getPosition();

					if (audioPosition != -1)
					{
						String positionText = TimeFormatter.format(audioPosition);
						setTimeText(positionText);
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
	 * Builds the share text for an item, wrapped in the listening_to string: the title with
	 * artist, album and year in parentheses, then the URI for shareable items. A title "Song" with
	 * artist "A" and year "1999" but no album gives "Song (A, 1999)"; with no metadata the title
	 * alone is used. When the title is blank the URI is used instead, and a null item is wrapped
	 * as an empty string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String formatted = "";

		if (item!=null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean arstistValid = (artist!=null && artist.length()>0);
				boolean albumValid = (album!=null && album.length()>0);
				boolean yearValid = (year!=null && year.length()>0);

				if ((arstistValid || albumValid || yearValid))
				{
					// Add metadata to title:
					formatted = title + " (";

					// Parts are joined with ", " in the order artist, album, year; for example
					// album "B" alone gives "Song (B)".
					if (arstistValid)
					{
						formatted += artist;

						if (albumValid)
							formatted += ", " + album;

						if (yearValid)
							formatted += ", " + year;
					}
					else if (albumValid)
					{
						formatted += album;

						if (yearValid)
							formatted += ", " + year;
					}
					else if (yearValid)
						formatted += year;

					formatted += ")";
					title = formatted;
				}
				else
					formatted = title;

				// Add the URI if the item is web content:
				if (item.hasShareableUri())
				{
					// The title is never empty here, so the URI is always preceded by a single
					// space.
					if (title.length() > 0)
					{
						formatted = title + " ";
						title = formatted;
					}

					formatted = title + item.uri;
				}
			}
			else
			{
				// Use the URI as the title since the title is blank:
				if (item.uri != null && item.uri.length() > 0)
					formatted = item.uri;
			}
		}

		return getString(R.string.listening_to, formatted);
	}

	/**
	 * Called by the stream info task, or with null on errors; the dialog work is posted to the
	 * main-thread handler, and the task and pending item are cleared first so a cancel cannot act
	 * on a finished request.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingItem = null;
		//noinspection ConstantConditions
		Handler handler = this.handler;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_PROGRESS);

					String title = "";
					String genre = "";
					String status = "";
					String listeners = "";
					String peakListeners = "";
					String maxListeners = "";
					String bitRate = "";

					// Both null and StreamInfo.empty() leave only the station name.
					if (info != null && info != StreamInfo.empty())
					{
						// With a song title, the station name and the song are separated by a
						// blank line; for example "Station", a blank line, then "Artist - Song".
						genre = info.getSongTitle();
						String newline = System.getProperty("line.separator");

						if (genre.length() > 0)
							title = item.title + newline + newline + genre;
						else
							title = item.title; // station name only

						// A non-zero status reads as online; the listener, peak, maximum and
						// bitrate lines follow, each on its own line after the status.
						status = getString(info.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline);

						// Set metadata lines:
						listeners = newline +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						peakListeners = newline +
							getString(R.string.metadata_peak_listeners, info.peakListeners);
						maxListeners = newline +
							getString(R.string.metadata_max_listeners, info.maxListeners);
						bitRate = newline +
							getString(R.string.metadata_bitrate, info.bitrate);
						status += listeners + peakListeners + maxListeners + bitRate;
					}
					else
						title = item.title;  // station name only

					// Copy the text to the fields used to display the text
					trackInfoTitle = title;
					// Stream details go into the shoutcast section, while artist, album and year
					// are emptied so those sections hide.
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Static nested listeners hold the activity explicitly; this one passes stream info from the
	 * task to showTrackInfo for the captured item.
	 */
	public static class TrackInfoListener implements TrackInfoTaskListener
	{
		Radio257293 activity;
		AudioItem item;

		@Override
		public void onTrackInfo(StreamInfo info)
		{
			activity.showTrackInfo(item, info);
		}

		TrackInfoListener(Radio257293 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Passes file tags to onMetadata; a null TrackInfo becomes all-null tags, so only the item
	 * title is shown.
	 */
	public static class TrackMetadataListener implements TrackInfoCallback
	{
		Radio257293 activity;
		AudioItem item;

		@Override
		public void onTrackInfo(TrackInfo info)
		{
			if (info == null)
				onMetadata(null, null, null, null);
			else
				onMetadata(info.title, info.album, info.artist, info.year);
		}

		/**
		 * Fills the dialog fields from the tags; an empty or null title falls back to the item
		 * title, and the shoutcast section is emptied because files have no stream details.
		 */
		public void onMetadata(String title, String album, String artist, String year)
		{
			activity.trackInfoTask = null;
			activity.pendingItem = null;
			activity.removeDialog(DIALOG_PROGRESS);

			// Show the tags read from the file:
			activity.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
			activity.trackInfoAlbum = album;
			activity.trackInfoArtist = artist;
			activity.trackInfoYear = year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_INFO);
		}

		TrackMetadataListener(Radio257293 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Posted when the progress dialog has no pending item, so the dialog is simply dismissed.
	 */
	public static class NoTrackInfoRunnable implements Runnable
	{
		Radio257293 activity;

		@Override
		public final void run()
		{
			activity.removeDialog(DIALOG_PROGRESS);
		}

		NoTrackInfoRunnable(Radio257293 activity)
		{
			this.activity = activity;
		}
	}

	/**
	 * Posted when an asset cannot be opened; the user still sees the dialog with the station name
	 * only, because showTrackInfo receives null info.
	 */
	public static class TrackInfoErrorRunnable implements Runnable
	{
		Radio257293 activity;
		AudioItem item;

		@Override
		public final void run()
		{
			activity.removeDialog(DIALOG_PROGRESS);
			activity.showTrackInfo(item, null);
		}

		TrackInfoErrorRunnable(Radio257293 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}

	/**
	 * Cancelling the progress dialog interrupts the running task and drops the pending item, so no
	 * late result opens the info dialog.
	 */
	public static class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener
	{
		Radio257293 activity;

		@Override
		public final void onCancel(DialogInterface dialog)
		{
			if (activity.trackInfoTask != null)
			{
				activity.trackInfoTask.cancel(true);
				activity.trackInfoTask = null;
				activity.pendingItem = null;
				activity.removeDialog(DIALOG_PROGRESS);
			}
		}

		TrackInfoProgressCancelListener(Radio257293 activity)
		{
			this.activity = activity;
		}
	}

	/**
	 * Applies the mode to the activity's list and the service's list, then stores its name under
	 * "PLAYLIST_MODE", which getPlayMode reads first. A null or empty message shows no toast,
	 * which the options menu uses for silent changes.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist list;

		if (playlist != null)
			playlist.shuffleMode = mode;

		if (audioService != null && (list = audioService.getPlaylist()) != null)
			list.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name()).commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the repeat mode on the service and the activity's list and stores it under
	 * "REPEAT_MODE"; the toast follows the same rule as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (this.playlist != null)
			this.playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name()).commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	// Shows a confirm dialog with specified message and listeners.
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share the listener, which tells them apart by its which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE); a back-press dismissal goes to cancelListener
		// instead.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows exactly one of play and pause; pause appears only when playing is true and the service
	 * plays this list, so playback of another list shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean ready = playing && isPlayerActive();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (ready)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (ready)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNewHtml(String url)
	{
		// False for null and for the last URL that failed, so a bad page is not fetched again.
		return (url != null && !url.equals(lastBadHtml));
	}

	// Checks the storage permission before setting a track as a system sound.
	private void applyToSystemSound(int type, int index)
	{
		// The pending values outlive this call because the permission answer arrives later in
		// onRequestPermissionsResult or the rationale dialog.
		pendingRingtoneType = type;
		pendingItemIndex = index;

		// Writing the sound file needs external storage permission. When a rationale is due, a
		// confirm dialog runs first and only its OK button requests the permission, with the sound
		// type as request code.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio257293.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
						}
					});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}

		// Types map to RingtoneManager constants: 1 ringtone, 2 notification, 3 alarm; any other
		// value does nothing.
		switch (type)
		{
			case 1:
				setAsSystemSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSystemSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Applied directly, so nothing is left pending.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the user to open the system write-settings screen for this package. The result returns
	 * to onActivityResult under REQUEST_WRITE_SETTINGS, which then calls applyToSystemSound with
	 * the pending values; refusing or cancelling clears them.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingRingtoneType = type;
		pendingItemIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			listener, new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
			});
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored, which lets callers pass null for silent mode
		// changes.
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
	 * An argument of -1 means no swatch color, so the accent comes from the primary color of the
	 * toolbar theme; otherwise the given color is used. tintColor takes the theme's accent with
	 * accentColor as fallback, then the buttons and texts are tinted with accentColor.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);

			if (theme != 0)
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, theme));
		}
		else
		{
			// use specified accent color
			accentColor = toolbarColor;
		}

		// tintColor is used for backgrounds:
		tintColor = accentColor;

		int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);

		if (theme != 0)
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, theme), accentColor);

		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView name = (TextView) findViewById(R.id.track_title);

		if (name != null)
			name.setTextColor(accentColor);

		TextView time = (TextView) findViewById(R.id.time_current);

		if (time != null)
			time.setTextColor(accentColor);

		ImageView stop = (ImageView) findViewById(R.id.stop);

		if (stop != null)
			stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Hands a playlist item to SetRingtoneService with its folder and sound type. Every failure
	 * shows a long toast: no mounted external storage, no playlist, an invalid index, a live
	 * stream, or a ringtone on a device without phone service. Other sound types are allowed
	 * without phone service.
	 */
	private void setAsSystemSound(int itemIndex, int ringtoneType)
	{
		final String state = Environment.getExternalStorageState();
		String error;

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones can't be set on devices without phone service:
					if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					error = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily, so this works before or after the controls are bound.
	 */
	private void setTimeText(String positionText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(positionText);
	}

	/**
	 * Request code for the write-settings screen; it arrives through onActivityResult, separate
	 * from the permission codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Moves the playlist to the index, then, if the adapter has an item there and the service
	 * exists, hands the list to the service and sends a play intent with TRACK_INDEX. Without a
	 * service only the list index changes.
	 */
	private void playTrackAt(int index)
	{
		AudioItem item = null;

		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter!=null)
		{
			item = adapter.getItem(index);

			if (item!=null)
			{
				if (audioService!=null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent toPlay = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					toPlay.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
					// Playback is started with startService so it continues after unbinding; if
					// not yet bound, the same intent is used to bind.
					startService(toPlay);
					// Clearing the cached title view makes syncPlaybackUi look it up again and set
					// the title to the new track.
					trackTitleView = null;

					if (!audioServiceBound)
					{
						bindPending = true;
						// Starting first track so bind to the audio service:
						bindService(toPlay, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
					}
					else
					{
						syncPlaybackUi();
					}
				}
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even when the view is missing, so it can be saved and restored.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private String getSoundTypeName(int type)
	{
		String name;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				// Only the three RingtoneManager types are accepted; setAsSystemSound passes
				// nothing else.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	private static String getAnalyticsEventName()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to read the saved playlist file, accepting it only up to maxAgeMillis old;
	 * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.action.LOAD",
			null, this, Radio257293_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
			"Radio257293_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	/**
	 * Prepares a playlist with the path, modes and id of this activity, stores it as the manager's
	 * last playlist, then starts EXPAND with the resource array IDs and a request to save
	 * afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist()
	{
		Context appContext = this.getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.action.EXPAND",
			null, appContext, Radio257293_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio257293/radio_playlist_964542_661033_257293";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlayMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio257293_PlaylistManager.setLastPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio257293_track_files);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio257293_track_titles);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio257293_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio257293_track_types);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
			"Radio257293_playlist.json");

		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);

		// Show the user we are busy
		setRefreshAnimating();
	}

	// Hands the playlist to the audio service, keeping the service's current track if it plays the same list.
	private void syncServicePlaylist(Playlist list)
	{
		if (audioService != null && list != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();

				// matches compares with the field playlist, which callers have already set to
				// list. When they differ and the service list does not match either, nothing is
				// handed over and the service keeps its list.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(list))
						return;

					// If the service's index does not point at its current item, the item is
					// looked up in the new list, first as an item and then by URI; for example, a
					// current item at position 4 of the new list gives index 4, and -1 leaves the
					// list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();

						if (current != null)
						{
							index = list.indexOf(current);

							if (index == -1)
								index = list.indexOfUri(current.uri);
						}
						else
							index = -1;
					}

					if (list.isValidIndex(index))
						list.setCurrentIndex(index);
				}

				// The new list takes the service's playback state, so rows show it correctly.
				list.playbackState = audioService.getState();
			}

			audioService.setPlaylist(list);
			audioService.playerType = 3;
		}
	}

	private void updateRecyclerAdapter()
	{
		// Does nothing before onCreate binds the recycler view.
		if (recyclerView==null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio257293);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// The first visible row comes from activity-private preferences, where savePlaybackState
		// writes it, so the list returns to its saved position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int firstVisibleItemIndex = prefs.getInt(PREFS_LIST_INDEX, 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisibleItemIndex);
		}

		// Auto-play runs only when the service is stopped, or paused on another list.
		// autoPlayIndex is consumed here, and autoPlayOnStart is cleared after either branch; with
		// neither set the method returns early. For example, AutoPlayTrack 3 on a stopped service
		// plays row 3 and clears both values.
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				// Check if audio service playlist is the same as adapter playlist
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayIndex); // auto-play selected track
				}

				autoPlayIndex = -1;
			}
			else if (autoPlayOnStart)
			{
				// Check if audio service playlist is the same as adapter playlist
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0); // auto-play first track
				}
			}
			else
				return;

			autoPlayOnStart = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Named preferences shared under PREFS_PACKAGE, unlike the activity-private ones that hold
		// the scroll position.
		return this.getSharedPreferences(PREFS_PACKAGE , Context.MODE_PRIVATE);
	}

	/**
	 * The stored "PLAYLIST_MODE" name wins; otherwise the mode comes from the playlist, then the
	 * service, and finally SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getPlayMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;

		if (modeName != null)
			mode = Playlist.ShuffleMode.valueOf(modeName);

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

	//region Source
	public static final String PREFS_PACKAGE = "com.mivorio.dev661033.app964542.AudioActivity";
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final int DIALOG_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age accepted when loading a saved playlist.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

		// Note: findFirstVisibleItemPosition returns RecyclerView.NO_POSITION
		int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		// View.NO_ID and RecyclerView.NO_POSITION are both -1, so an empty list saves row 0.
		if (firstVisibleItemIndex == View.NO_ID)
			firstVisibleItemIndex = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putInt(PREFS_LIST_INDEX, firstVisibleItemIndex);
				if (playlist!=null)
				{
					// The playlist's state and current index are stored beside the scroll position
					// in the same commit.
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayerActive()
	{
		// True only when the service exists and plays a list that isSameAs this activity's; most
		// UI updates are gated on this.
		return (audioService!=null && playlist!=null &&
			playlist.isSameAs(audioService.getPlaylist()) );
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no permission is needed to write system settings, so this is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;	// prior to 6.0 Marshmallow we didn't need permission to write settings
	}

	private boolean hasPhoneService()
	{
		TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone service; only PHONE_TYPE_NONE rules it out.
		return (tel==null || tel.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE);
	}

	// Starts a refresh animation. If the menu isn't ready yet, sets a flag so
	// that the animation starts as soon as the menu icon is ready.
	private void setRefreshAnimating()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false; // start the progress animation only once
		}
		else
		{
			// The progress indicator will be started in onCreateOptionsMenu
			startProgressWhenReady = true;
		}
	}

	// Stop the refresh animation and clear the pending start flag.
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void syncPlaybackUi()
	{
		// Does nothing unless the service plays this list, so another list's playback never
		// overwrites this screen.
		if (audioService != null && isPlayerActive())
		{
			if (audioService.hasTrack())
			{
				// Set the title text if the title view isn't bound yet:
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int pos = audioService.getPosition();
				String posText;

				if (pos != -1)
					posText = TimeFormatter.format(pos);
				else
					posText = "0:00";

				setTimeText(posText);

				// Starts the self-rescheduling progressUpdater when the service is playing.
				if (audioService.isPlaying())
				{
					// Start positions updater:
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.action.SAVE", null, this,
			Radio257293_PlaylistManager.class);

		// Set global playlist for the Intent Service.
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
			"Radio257293_playlist.json");
		// The list must be stored in the manager's static slot before the service starts, because
		// the SAVE action reads it from there.
		Radio257293_PlaylistManager.setLastPlaylist(playlist);

		startService(intent);
	}

	//endregion

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0)
			return;

		// Handle click events
		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Create the context menu

		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The group ID selects the action in onContextItemSelected and the item ID carries
				// the row index; group 6 is track info, and groups 1 to 4 depend on the permission
				// flags.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasPhoneService())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257293_activity_title); // activity title
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio"; // activity type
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the write-settings screen, a pending sound request goes on through
		// applyToSystemSound when permission is now granted; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingItemIndex != -1)
					applyToSystemSound(pendingRingtoneType, pendingItemIndex);
			}
			else
			{
				pendingRingtoneType = -1;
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

	@Override
	public void onClick(View view)
	{
		int id;

		if (view!=null)
		{
			id = view.getId();

			if (id==R.id.play)
			{
				if (audioService!=null)
				{
					// Play gives the service this list and starts at the list's current index, or
					// 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent toStart = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					toStart.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX",
						playlist!=null ? playlist.getCurrentIndex() : 0);
					toStart.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
					startService(toStart);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id==R.id.pause)
			{
				if (audioService!=null)
				{
					Intent toPause = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(toPause);
				}
			}
			else if (id==R.id.stop)
			{
				if (audioService!=null)
				{
					Intent toStop = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(toStop);
				}
			}
			else if (id==R.id.prev)
			{
				// Previous and next go to the service while it plays this list; otherwise they
				// only move the list's current index and redraw the rows.
				boolean active = isPlayerActive();

				if (active)
				{
					Intent toPrev = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
					startService(toPrev);
				}
				else
				{
					if (playlist !=null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id==R.id.next)
			{
				boolean active = isPlayerActive();

				if (active)
				{
					Intent toNext = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
					startService(toNext);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id==R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id==R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode;
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or mode
				// counts as OFF.
				mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch(mode)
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

					default:
						break;
				}
			}
		}
	}

	// Handle context menu actions
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the row index set in onCreateItemContextMenu; -1 means the item came from
		// elsewhere and goes to the superclass.
		int index = item.getItemId();

		if (index == -1)
			return super.onContextItemSelected(item);

		AudioItem audioItem;
		Intent serviceIntent;

		switch (item.getGroupId())
		{
			case 1:	// set as ringtone
				if (ringtoneAllowed)
				{
					// System sounds need write-settings permission first and then, in
					// applyToSystemSound, storage permission.
					if (!canWriteSettings())
						requestWriteSettingsPermission(1, index);
					else
						applyToSystemSound(1, index);
					return true;
				}
				break;

			case 2:		// set as notification sound
				if (notificationAllowed)
				{
					if (!canWriteSettings())
						requestWriteSettingsPermission(2, index);
					else
						applyToSystemSound(2, index);
					return true;
				}
				break;

			case 3:		// set as alarm sound
				if (alarmAllowed)
				{
					if (!canWriteSettings())
						requestWriteSettingsPermission(3, index);
					else
						applyToSystemSound(3, index);
					return true;
				}
				break;

			case 4:		// share audio item
				if (shareAllowed)
				{
					int messageId = 0;
					Intent shareIntent = null;
					String text = null;

					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(index);

						if (shareItem != null)
						{
							text = getNowPlayingText(shareItem);

							// When the built text is empty, the share falls back to the app name
							// in the listening_to string.
							if (text.length() == 0)
							{
								String rtName = AppInfo.getAppName(this, appNameRes);
								text = getString(R.string.listening_to, rtName);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							messageId = R.string.error_could_not_get_selected_item;
					}
					else
						messageId = R.string.error_no_playlist;

					if (messageId != 0)
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			case 6:
				if (playlist != null)
				{
					// Display Track Info dialog:
					audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The progress dialog's onPrepareDialog reads pendingItem and starts the
						// matching info task.
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				return true;

			// Builds a play PendingIntent and gives it to the cache, so the track starts when its
			// download finishes; IdGenerator gives each PendingIntent its own request code so
			// separate requests are not merged into one.
			case 11:	// Start playing a downloaded item:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// We will play the song if it completes downloading.
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String mediaTitle = audioItem.title;

						serviceIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);

						if (list != null)
							serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", list.id);

						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257293_PlaylistManager.getActionPrefix());

						if (mediaTitle!=null && !mediaTitle.isEmpty())
							serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", mediaTitle);

						// pass the playlist load intent along so the service can reload the playlist
						Intent loadIntent = Radio257293_PlaylistManager.buildLoadIntent(this,
							"Radio257293_playlist.json");
						// The service also gets a PendingIntent that reloads the saved playlist,
						// so it can rebuild the list if it needs to.
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
								loadIntent, 0));

						PendingIntent playIntent = PendingIntent.getService(this,
							requestCode,
							serviceIntent,
							0);

						if (playIntent!=null)
						{
							// With the cache service bound the download is queued directly;
							// otherwise the same request goes to AudioCacheService as a DOWNLOAD
							// intent.
							if (audioCacheService != null)
								audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI",
									audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY",
									true);
								cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", playIntent);
								this.startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				return true;

			case 12:	// Download a queued item:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri);
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI",
								audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY",
								false);
							this.startService(cacheIntent);
						}
					}
				}
				return true;

			case 13:	// Cancel downloading an item:
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(index);

					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				return true;

			case 14:	// Play the selected item
			case 15:	// Play the selected item
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:	// Pause the selected item
				// Pause and stop act only on the row that is current in the list the service is
				// playing.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					serviceIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;

			case 17:	// Stop playing the selected item
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					serviceIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;

			case 18:	// Reset playback progress
			{
				// Resetting progress rewinds the service when the row is its current track and
				// sets the row's cache progress to 0; a redraw follows only if something changed.
				if (audioService != null && playlist != null)
				{
					boolean same = playlist.isSameAs(audioService.getPlaylist());
					boolean changed = false;

					if (same && playlist.isCurrentIndex(index))
					{
						// Stop playback:
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);

						changed = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			case 19:	// Delete the downloaded file:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						// Delete goes to the bound cache service, or otherwise as a DELETE intent
						// to AudioCacheService.
						if (audioCacheService != null)
							audioCacheService.deleteCache(audioItem.uri);
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null,
								this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI",
								audioItem.uri);
							this.startService(cacheIntent);
						}

						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Save access to simple broadcast service:
		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio257293_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root ID instead of replacing it.
			stub.setInflatedId(View.NO_ID); // -1
			View controls = stub.inflate();

			if (controls == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameRes(this);

		boolean showTrackInfo = false;

		// Restores the info dialog state, the title and the menu flags; a pending item means the
		// info flow was running and must continue.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
				showTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText!=null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		boolean fromLaunch = savedInstanceState == null;

		if (intent != null)
		{
			// Check if playlist sample index specified:
			if (fromLaunch)
				autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Check if we just launched the activity and should start playing immediately:
		autoPlayOnStart = fromLaunch && !fromNotification;

		// While the manager is loading or expanding, its broadcast will deliver the list;
		// otherwise loading starts here or the list is built directly.
		if (!Radio257293_PlaylistManager.isLoadingOrExpanding(this))
		{
			// If we have a saved or expandable playlist for this activity:
			playlistExpandable = (Playlist.isExpandable(this,
				R.array.Radio257293_track_types, R.array.Radio257293_track_files));

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is 0 while the info dialog is showing or pending, and one day
				// otherwise.
				long maxAgeMillis = (!showingTrackInfo && !showTrackInfo) ? ONE_DAY_MILLISECS : 0;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// create the playlist now
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio257293/radio_playlist_964542_661033_257293";
				expander = expander.withResources(this,
					R.array.Radio257293_track_files, R.array.Radio257293_track_titles,
						R.array.Radio257293_track_descriptions, R.array.Radio257293_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlayMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				updateRecyclerAdapter();
			}
		}
		else
		{
			// With saved state the restored flags are kept; on a fresh launch expandability is
			// worked out again.
			if (savedInstanceState == null)
			{
				// We might have a saved or expandable playlist for this activity (we
				// have no state):
				playlistExpandable = (Playlist.isExpandable(this,
					R.array.Radio257293_track_types, R.array.Radio257293_track_files));
				needRefreshAction = playlistExpandable;
			}

			// A running expansion restarts the refresh animation, since this instance did not
			// start it.
			if (Radio257293_PlaylistManager.isExpanding(this))
				setRefreshAnimating();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();

		// -1 selects theme colors until onToolbarSwatchReady supplies the toolbar swatch.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Create a dialog to display for the specified dialog ID.

		switch(id)
		{
			case DIALOG_PROGRESS:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// The cancel listener stops the task and drops the pending item.
				dialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
				return dialog;

			case DIALOG_INFO:
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the action bar when enabled and removed from the menu otherwise.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				final int shareResId = R.drawable.ic_share_black_24dp;

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(shareResId);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			// If content needs refreshing, set refreshMenuItem to the menu item, so that we can
			// start/stop the animation as needed.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Check to see if we had requested a refresh while the menu was not ready.
			if (startProgressWhenReady)
				setRefreshAnimating();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load ad now.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			// Cancelled with interrupt so a late result does not reach a destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Take appropriate action for each action item click
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				String savedStatus = getString(R.string.no_current_track);
				Toast.makeText(this, savedStatus, Toast.LENGTH_LONG).show();
				break;
			}
			// The scroll position is saved before the list is rebuilt, so updateRecyclerAdapter
			// can restore it.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// handled stays false so the superclass also receives the shuffle item.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
					handled = false;
				break;

			case R.id.share:
			{
				String nowPlaying = "";
				String activityTitle, text;

				// Share prefers the service's now-playing text and appends the URI of a shareable
				// current item; otherwise it uses the list's current item, and with no text at all
				// it falls back to the app name.
				if (audioService != null && audioService.hasTrack())
				{
					activityTitle = audioService.getNowPlayingText();

					// Get title and add if something is actually playing:
					if (activityTitle != null && activityTitle.length() > 0 &&
						!activityTitle.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, activityTitle);
					}

					// Add URI if playing web content:
					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.hasShareableUri())
					{
						activityTitle = nowPlaying;

						if (activityTitle.length() > 0)
						{
							nowPlaying = activityTitle + " ";
							activityTitle = nowPlaying;
						}

						nowPlaying = activityTitle + audioItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem playItem = playlist.getCurrentItem();

						// Add title and metadata if any:
						nowPlaying = getNowPlayingText(playItem);
					}
				}

				if (nowPlaying.length() == 0)
				{
					text = AppInfo.getAppName(this, appNameRes);
					nowPlaying = getString(R.string.listening_to, text);
				}

				text = nowPlaying;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.stop:
				if (audioService!=null)
				{
					Intent toStop = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(toStop);
				}
				break;

			default:
				handled = false;
				break;
		}

		// Unhandled items go to the superclass, and its answer is returned.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;

			return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the first visible row and playback state each time the activity leaves the
		// foreground.
		savePlaybackState(); // Retain the current first visible item
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Set dialog text, etc:
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case DIALOG_PROGRESS:
			{
				// Chooses the info task by item kind: live streams read stream info unless their
				// URL is lastBadHtml, assets read tags from an opened file descriptor, and others
				// read remote metadata.
				AudioItem infoItem = pendingItem;

				if (infoItem != null)
				{
					if (infoItem.type.isLiveStream())
					{
						// Read the stream info unless this page already failed:
						if (isNewHtml(infoItem.uri))
						{
							pendingItem = infoItem;
							StreamInfoTask task = new StreamInfoTask(new TrackInfoListener(this, infoItem));
							trackInfoTask = task;
							task.execute(new String[]{infoItem.uri});
							return;
						}

						showTrackInfo(infoItem, StreamInfo.empty());
						return;
					}

					pendingItem = infoItem;
					TrackMetadataListener listener = new TrackMetadataListener(this, infoItem);

					if (infoItem.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;

						try
						{
							String uri = infoItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when it is set,
							// e.g. folder "f" and uri "a.mp3" open "f/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							// When the asset cannot be opened, the dialog still appears with the
							// station name only, through TrackInfoErrorRunnable.
							pendingItem = null;

							if (handler != null)
								handler.post(new TrackInfoErrorRunnable(this, infoItem));

							return;
						}
					}

					RemoteMetadataTask task = new RemoteMetadataTask(listener);
					trackInfoTask = task;
					task.execute(new String[]{infoItem.uri});
					return;
				}

				// With no pending item, for example after state was restored without one, the
				// progress dialog is dismissed.
				if (handler != null)
					handler.post(new NoTrackInfoRunnable(this));

				break;
			}

			case DIALOG_INFO:
				// Each section shows its heading, line and text only when its text is non-empty,
				// and is hidden otherwise.
				if (!showingTrackInfo || trackInfoView == null)
					return;

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (content != null)
					{
						content.setText(trackInfoArtist);
						content.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (content != null)
						content.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				content = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (content != null)
					{
						content.setText(trackInfoAlbum);
						content.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (content != null)
						content.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				content = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (content != null)
					{
						content.setText(trackInfoYear);
						content.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (content != null)
						content.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (content != null)
					{
						content.setText(trackInfoShoutcast);
						content.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (content != null)
						content.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				content = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (content != null)
					{
						content.setText(trackInfoDescription);
						content.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Restore the scroll state of the scroll view:
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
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
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (content != null)
						content.setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults)
	{
		// The request code is the sound type from applyToSystemSound; a grant sets the sound, and
		// the pending values are cleared in every case.
		switch(requestCode)
		{
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return, a list that the manager finished expanding is expanded again, and a saved one
		// is reloaded if it is at most a day old.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// Check the playlist manager status
			PlaylistStatus status = Radio257293_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY_MILLISECS);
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
		// Marks that the instance is kept through a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the live dialog view so a recreated dialog can restore
		// it.
		if (showingTrackInfo && trackInfoView != null)
		{
			View contentView = trackInfoView.findViewById(R.id.scrollview);

			if (contentView != null)
			{
				trackInfoScrollY = contentView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		// Each start reads the player type, binds the service unless already bound or binding,
		// registers the receivers, and syncs the controls.
		super.onStart();
		// Read the player type setting:
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if not bound yet:
		if (!audioServiceBound && !bindPending)
		{
			bindPending = true;
			Intent conService = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this,
				AudioService.class);
			conService.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(conService, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		//region Source
		// Register audio service broadcast receiver if needed:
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Register set ringtone service broadcast receiver if needed:
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Register playlist manager service broadcast receiver if needed:
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257293.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		syncPlaybackUi();

		//endregion
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding
		// it.
		if (playlistExpandable)
		{
			// Save the playlist so that we don't have to expand it during the next run:
			if (!Radio257293_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		//region Source
		if (audioServiceBound)
		{
			// Unbinding resets both binding flags, so the next onStart binds again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindPending = false;
		}

		// Unregister audio service broadcast receiver:
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister set ringtone service broadcast receiver:
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister playlist manager service broadcast receiver:
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after restart; stopping the
		// animation also clears the pending start flag.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		//endregion
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int accentColor)
	{
		// -1 means no swatch color; otherwise the controls background takes the toolbar color, and
		// the accent is applied in either case.
		if (defaultColor != -1)
		{
			toolbarColor = defaultColor;
			// set background color using toolbar color:
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		// apply accent color, etc:
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Sets the main content layout used by this activity.
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
