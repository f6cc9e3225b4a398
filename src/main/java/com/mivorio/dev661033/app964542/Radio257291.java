/*
 * Runs a radio playlist screen. It loads or builds the track list, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next to a bound AudioService by starting that service with
 * action intents. Playback changes come back as local broadcasts, which AudioServiceReceiver turns
 * into button, seek bar, time and title updates. PlaylistManagerReceiver swaps in playlists that
 * the playlist manager service has loaded or expanded. The playlist and audioService fields are
 * shared by the receivers, the service connection and the menu handlers, and the receiver and
 * syncPlaybackUi check isPlayingThisPlaylist before touching the controls. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them, so the
 * receivers react only between those two calls.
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

import java.io.File;
import java.io.IOException;

public class Radio257291 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Maps the audio service's local broadcasts onto the playback controls. The early return drops
	 * every action unless the service holds this screen's playlist, so playback started for
	 * another list leaves these views alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException for a name that is not a PlaybackState, so the sender
				// has to supply a valid constant name.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					// Playing refreshes title and time from the service, shows the pause button,
					// and stops the blink with the time label left visible rather than in whatever
					// phase the blink had reached.
					case Playing:
						syncPlaybackUi();
						updateControlButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Stopped resets the seek bar and time label to zero. The seek bar is looked
					// up again here because onStop clears the cached reference and nothing else
					// restores it before a stop arrives.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControlButtons(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked only when it shows something other than the
						// no-track string, so that placeholder stays on screen after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused shows the play button and starts the blinking time label; the blink
					// keeps running until a Playing, Stopped or Preparing broadcast stops it.
					case Paused:
						updateControlButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Preparing shows the service's now-playing text at once, shows the pause
					// button as if playing, and puts time and progress back to zero for the new
					// track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
				}
				// Every row is redrawn after each state change, with no per-row notification, so
				// the adapter rebuilds all visible rows from the current playlist state.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleStr = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
				if (titleStr == null || titleStr.length() == 0) {
					titleStr = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							titleStr = "";
						}
					}
				}
				setTrackTitle(titleStr);
			}
			else if (!"com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager service. LOADED and EXPANDED both take the manager's current
	 * playlist, set repeat to OFF, apply the stored shuffle mode, and push the list to the service
	 * and the adapter; only LOADED saves it back. NOT_LOADED starts an expansion from the resource
	 * arrays, and an expansion error collapses the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so isSameAs compares the
				// service's list with the list shown until now. A service with no list also
				// qualifies.
				boolean syncAudioService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// Repeat is reset to OFF on each load. Shuffle comes from the stored PLAYLIST_MODE
				// preference, or from the current playlist or the service when nothing is stored.
				Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistShuffleMode = resolvePlaybackMode();

				Playlist newPlaylist = Radio257291_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					// Writes the loaded list back through the manager's SAVE action; savePlaylist
					// also makes this list the manager's current playlist.
					savePlaylist();

					if (syncAudioService) {
						audioService.setPlaylist(playlist);
						// Every setPlaylist call in this class is followed by playerType = 3, the
						// same value the play and start intents send as the PLAYER_TYPE extra.
						audioService.playerType = 3;
					}

					// Runs after the playlist swap, so isPlayingThisPlaylist compares against the
					// new list. Paused playback keeps the time label blinking.
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist available, the list is rebuilt by an EXPAND request to
				// the manager service, and the outcome comes back through this same receiver.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED, but nothing is saved here because expandPlaylist
				// asks the manager to save after expanding. The refresh action is collapsed even
				// when the manager returns no playlist.
				boolean syncAudioService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistShuffleMode = resolvePlaybackMode();

				Playlist newPlaylist = Radio257291_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (syncAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshItem();
			}
			else if (!"com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Returned as the analytics activity type and lower-cased into the event category.
	 */
	private static final String THIS_ACTIVITY_TYPE = "Radio";
	/**
	 * Folder handed to the playlist expander as its path, both in expandPlaylist and in onCreate's
	 * resource-built list.
	 */
	private static final String TRACKS_FOLDER = "Radio257291/radio_playlist_964542_661033_257291";
	/**
	 * File the playlist manager loads from and saves to. The load, expand and save intents all
	 * carry it, so they refer to the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio257291_playlist.json";

	/**
	 * Playlist shown in the list. onServiceConnected replaces it with the service's own object
	 * when the two are the same list, so index and mode changes made here and in the service then
	 * act on one object.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * View references looked up lazily. seekBar and trackTitleView are set to null in onStop and
	 * fetched again on next use; trackTitleView is also cleared by playTrackAt to force a title
	 * refresh.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one already
	 * showing instead of queuing another toast behind it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tint for the play, pause and stop icons and for the title and time text, set by
	 * applyToolbarTheme; this initial value applies only until that first runs.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * -1 means not yet resolved, and onCreate fills it from AppInfo.
	 */
	int appNameRes = -1;
	/**
	 * Last text passed to setTrackTitle. It is saved as StatusText across recreation and compared
	 * with the no-track string by the receivers.
	 */
	private String statusText;

	/**
	 * A ringtone request waiting for a permission or settings result. The type is 1, 2 or 3 as in
	 * startSetRingtone, the track is a playlist index, and -1 in both means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	private AudioService audioService;

	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds. serviceBindPending stops
	 * onStart and playTrackAt from issuing a second bindService while a bind is already under way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	/**
	 * Each flag gates both adding a context-menu entry and acting on it in onContextItemSelected,
	 * so an entry and its handler stay in step.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Next visibility the blink step applies; it flips on each tick, so the label alternates
	 * between shown and hidden.
	 */
	private boolean blinkVisible = false;

	// Toggles the elapsed time label on and off.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick applies blinkVisible and then flips it, so two ticks make one full
		// hide-and-show cycle. Nothing happens before the time view has been looked up.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread where dialogs can be removed and shown.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;

	/**
	 * Index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1 means
	 * none. It is consumed once, by whichever of onServiceConnected or refreshPlaylistAdapter
	 * first finds both the playlist and the service present.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Syncs the controls first, then starts the blink for a paused service so the label
			// state matches what the service reports at bind time.
			syncPlaybackUi();

			// A paused service gets a blinking time label.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// Reconciles the two playlists. An empty service gets this list with auto play off. A
			// service holding the same list keeps its own object, and this screen and the adapter
			// adopt it. A service holding a different list is left untouched here.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				// Auto play starts only when the service is stopped, or paused on a different
				// list. An explicit track index wins over the default first track. Example:
				// AutoPlayTrack 4 with the service stopped plays index 4; with the service already
				// playing it is dropped. Both flags are cleared either way, so a later rebind in
				// the same activity does not restart playback.
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this when the service's process is lost, not on unbindService, so
			// onStop resets serviceBound itself.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private CacheLoader workerTask;
	private boolean cacheBound;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once bound, the cache service is told to use the shared audio cache file and to
			// prefetch this screen's own cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.prefetchCache("Radio257291_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			workerTask = null;
		}
	};

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Background pass that reconciles cache records with files on disk and with playback. It
	 * returns whether any record changed, and onPostExecute then redraws the list only in that
	 * case.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute: doInBackground reads its fields without a null check.
		 */
		Radio257291 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean updated = false;

			// Without a playlist or a bound cache service the pass touches nothing and reports
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isDownloadEnabled();

				if (activity.audioService != null) {
					// isPlaylist is true only when the service holds this list. For any other
					// list, the checks below treat no row as the current one.
					boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count; ++i) {
						// Checked per item, so cancel(true) from onStop ends the loop at the next
						// row.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A cached record needs its file. Example: with caching turned off,
							// cacheEnabled is false, cacheFileExists is never asked, and the flag
							// is cleared even if the file is still on disk.
							if (cacheItem.cached) {
								boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
								if (!cacheFileExists) {
									activity.audioCacheService.setFlag(uri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
								if (cacheFileExists) {
									activity.audioCacheService.setFlag(uri, true);
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							// A queued download starts only when auto download is on and the item
							// is downloadable and not a live stream. A PLAYING or STREAMING mark
							// on any row other than the service's current item of this list is
							// turned into STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!isPlaylist || !isCurrentItem) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// The current item of this list is then marked from the service's live
						// state: STREAMING or PLAYING while playing, PAUSED while paused. In any
						// other state continue skips the update. This also runs for items with no
						// downloaded record.
						if (isPlaylist && isCurrentItem) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								}
								else {
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else if (activity.audioService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
							}
							else {
								continue;
							}
							activity.audioCacheService.setStatus(uri, newState);
							updated = true;
						}
					}
				}
				else {
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							boolean cacheEnabledAndFileExists;
							if (cacheItem.cached) {
								cacheEnabledAndFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
								if (cacheEnabledAndFileExists) {
									continue;
								}
								activity.audioCacheService.setFlag(uri, false);
								updated = true;
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								cacheEnabledAndFileExists = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
								if (cacheEnabledAndFileExists) {
									activity.audioCacheService.setFlag(uri, true);
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}
			// Boxed result read back by onPostExecute; true means at least one record changed
			// during the pass.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object o) {
			boolean result = ((Boolean)o).booleanValue();
			// A cancelled task leaves the list as it is; otherwise every row is redrawn only when
			// the pass changed something.
			if (isCancelled()) return;
			if (result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter a = activity.recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Contents of the track info dialog. They are filled by showTrackInfo or the metadata callback
	 * and saved in onSaveInstanceState, so a recreated activity can rebuild the dialog with the
	 * same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is open; null when no fetch is
	 * running. It is saved as GettingTrackInfo, and on restore it makes onCreate treat track info
	 * as being restored.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingInfoTask;
	/**
	 * isDifferentFromLastBad compares an item's uri with this value; when they are equal, dialog 3
	 * skips the stream info fetch and shows empty info.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * True when the resource arrays describe a playlist that needs expanding. It decides whether
	 * onStop saves, onRestart reloads, and whether onCreate loads from the manager or builds the
	 * list directly.
	 */
	private boolean playlistExpandable;

	/**
	 * Set when the activity hands over a non-configuration instance and cleared on the next
	 * onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action while the options menu exists; null when the menu has not been built or
	 * drops that item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records that progress was requested before the menu existed, so onCreateOptionsMenu can
	 * expand the refresh action once it finds the item.
	 */
	private boolean progressWhenReady;

	/**
	 * Keeps the refresh item in the menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Set on a fresh launch that does not come from a notification. It asks for the first track to
	 * play once the playlist and the service are both ready, unless an AutoPlayTrack index was
	 * given.
	 */
	private boolean autoPlayPending;
	private View trackInfoView;

	/**
	 * Example: the activity type "Radio" gives the category "radio_event".
	 */
	private static String getAnalyticsEventCategory() {
		return THIS_ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Builds share text for an item. A titled item gives the title, then the non-empty artist,
	 * album and year in parentheses joined by commas, then the uri when it is shareable. An
	 * untitled item gives its uri alone. Example: title "Live", artist "A", album "B" gives "Live
	 * (A, B)". The result is passed through the listening_to format even when it is empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String s = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				s = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					s += " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasYear) {
							s += ", " + year;
						}
					}
					else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s += ", " + year;
						}
					}
					else if (hasYear) {
						s += year;
					}
					s += ")";
				}

				if (item.hasShareableUri()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * Maps a RingtoneManager type to its label for messages. Any other value throws, so callers
	 * pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Checks the preconditions before handing the item to SetRingtoneService: external storage
	 * mounted, a playlist present, a valid index, an item that is not a live stream, and telephony
	 * for a ringtone. Each failure shows its own toast instead. The service receives the item, the
	 * playlist folder and the type.
	 */
	private void setRingtoneFromItem(int itemIdx, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIdx)) {
					item = playlist.getItem(itemIdx);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(Radio257291.this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio257291.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(Radio257291.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(Radio257291.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Radio257291.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(Radio257291.this, message, Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		// Write-settings access was granted at install time before API 23, so only M and later
		// query Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		// A device that reports PHONE_TYPE_NONE counts as having no phone. A missing
		// TelephonyManager counts as having one, so the ringtone entry stays available in that
		// case.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean cacheFileExists(String path) {
		// False without a bound cache service or for a null or empty name; otherwise the name is
		// resolved through getCachePath and the file is checked on disk.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	// requestCode is 1 (ringtone), 2 (notification) or 3 (alarm).
	private void startSetRingtone(int requestCode, int itemIdx) {
		// The request is stored first so that the dialog buttons, the permission result or the
		// settings return can finish it. Without storage permission it either explains through a
		// dialog or asks at once, using the requestCode as the permission request code. With
		// permission it sets the sound now and clears the pending pair.
		pendingPermissionType = requestCode;
		pendingPermissionTrack = itemIdx;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// shouldShowRequestPermissionRationale is true after an earlier denial. OK then asks
			// for the permission with the stored type as request code; Cancel or dismissing the
			// dialog drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio257291.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(itemIdx, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(itemIdx, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(itemIdx, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int itemIdx) {
		// Write-settings access cannot be asked for through a runtime permission dialog. OK opens
		// the system screen for this package with request code 50, and onActivityResult resumes
		// the stored request if access was granted there.
		pendingPermissionType = requestCode;
		pendingPermissionTrack = itemIdx;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument; the
		// cancel listener covers dismissal by back or an outside tap.
		new android.support.v7.app.AlertDialog.Builder(Radio257291.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager service to load the saved playlist file, passing maxAgeMillis as
		// MAX_AGE_MILLISECS; callers pass 86400000, one day, or 0. PlaylistManagerReceiver handles
		// the LOADED or NOT_LOADED reply.
		Intent loadIntent = new Intent("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.action.LOAD", null,
				this, Radio257291_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Applies the mode to this list and to the service's list, which may be the same object, then
	 * stores its name under PLAYLIST_MODE, where resolvePlaybackMode reads it back. commit writes
	 * synchronously before returning. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat goes through the service's setter rather than its playlist field. REPEAT_MODE is
	 * stored, but loading, expanding and onCreate's resource build all set the playlist back to
	 * OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Carries the current track over to the new playlist and hands it to the audio service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureInitialized();
				// Callers have already set the playlist field to newPlaylist, so this compares the
				// service's list with the new one. When they do not match but are the same list by
				// isSameAs, the current index is carried over. When the service holds a different
				// list altogether, the method returns without touching the service.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int oldItemIdx = oldPlaylist.getCurrentIndex();
					// The old index is kept only if it still points at the service's current item;
					// otherwise that item is searched in the new list, first as an item and then
					// by uri. Example: the service plays X, now at index 5 of the new list;
					// areSame fails on the old index, indexOf finds 5, and the new current index
					// becomes 5. If X is not found, -1 fails isValidIndex and the index is left as
					// it was.
					if (oldItemIdx == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldItemIdx), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							oldItemIdx = newPlaylist.indexOf(oldItem);
							if (oldItemIdx == -1) {
								oldItemIdx = newPlaylist.indexOfUri(oldItem.uri);
							}
						}
						else {
							oldItemIdx = -1;
						}
					}
					if (newPlaylist.isValidIndex(oldItemIdx)) {
						newPlaylist.setCurrentIndex(oldItemIdx);
					}
				}
				// The new list takes over the service's playback state; savePlaybackState later
				// stores this field by name.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void updateControlButtons(boolean audioIsPlaying) {
		// Exactly one of play and pause is visible. Pause shows only when audio is playing and the
		// service holds this list; any other case, including another list playing, shows play.
		boolean isMyPlaylist = audioIsPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isMyPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isMyPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	private void setTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void applyToolbarTheme(int themeColor) {
		// themeColor -1 means the primary color of the theme named by the toolbar_theme attribute;
		// if that attribute is missing, the previous primaryColor stays. The icons are tinted with
		// SRC_IN, which keeps each icon's shape and replaces its color.
		if (themeColor == -1) {
			int resourceId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (resourceId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, resourceId));
			}
		}
		else {
			primaryColor = themeColor;
		}

		secondaryColor = primaryColor;
		int resourceId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (resourceId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, resourceId), primaryColor);
		}

		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		img = (ImageView)findViewById(R.id.stop);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setTrackTitle(String s) {
		// The text is recorded in statusText even when the view is not found yet, so it is still
		// saved with the instance state.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	private void playTrackAt(int index) {
		// Sets the index on this list, gives the list to the service with auto play off, and
		// starts the service with its play action and TRACK_INDEX. The item comes from the
		// adapter, so nothing happens before the adapter exists, for an index it returns no item
		// for, or without a service.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Radio257291.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing trackTitleView makes syncPlaybackUi, which sets the title only while
				// that view is null, fetch the title from the service again.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindPending = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					syncPlaybackUi();
				}
			}
		}
	}

	private void expandPlaylist() {
		// Creates a playlist with this screen's folder, modes and id but without the resource
		// arrays, sets it as the manager's current playlist, then asks the manager to fill it from
		// the four arrays and save the result. updateRefreshItem expands the refresh action until
		// EXPANDED or an expansion error collapses it.
		Intent expandIntent = new Intent("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio257291_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = TRACKS_FOLDER;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = resolvePlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name serves as id, the same id onCreate gives the resource-built list.
		builder.id = getClass().getName();
		Playlist playlist = builder.build();
		Radio257291_PlaylistManager.setCurrentPlaylist(playlist);

		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257291_track_files);
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257291_track_titles);
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257291_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257291_track_types);
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshItem();
	}

	private void refreshPlaylistAdapter() {
		// Creates the adapter once, with this activity as click and context-menu listener; later
		// calls only swap its playlist. The list is scrolled back to the listIndex that
		// savePlaybackState stored, 0 if none. Pending auto play then runs under the same rules as
		// in onServiceConnected.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_radio257291));
		}
		else {
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null) {
				a.setPlaylist(playlist);
			}
		}
		// Restore list position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (autoPlayTrack >= 0 && playlist != null && audioService != null) {
			boolean isSame = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		}
		else if (autoPlayPending && playlist != null && audioService != null) {
			boolean isSame = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
				playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// Named file holding shuffle and repeat. It is distinct from the activity-private
		// getPreferences(Context.MODE_PRIVATE) file that holds list position.
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode resolvePlaybackMode() {
		// A stored preference wins. Without one, the current playlist's mode is used, then the
		// service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
		// valueOf throw.
		SharedPreferences prefs = getPrefs();
		String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode playbackMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

		if (playbackMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playbackMode;
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, 0 when no row is fully visible, in the activity's
		// own preferences, together with the playlist's playback state name and current index.
		if (layoutManager == null) {
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", listIndex);

		Playlist playlist = this.playlist;

		if (playlist != null) {
			AudioService.PlaybackState playerState = playlist.playbackState;
			editor.putString("playerState", playerState.name());
			int currentIndex = playlist.getCurrentIndex();
			editor.putInt("currentTrack", currentIndex);
		}
		editor.commit();
	}

	private boolean isPlayingThisPlaylist() {
		// True when the service holds this list, whatever its playback state; callers check the
		// state separately.
		if (audioService != null && playlist != null) {
			return playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	private void updateRefreshItem() {
		// Expands the refresh action view, or, when the menu is not built yet, sets
		// progressWhenReady so that onCreateOptionsMenu expands it later.
		boolean pending = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void syncPlaybackUi() {
		// Does nothing unless the service holds this list. It shows the current position, or 0:00
		// when there is no track or the position is -1, starts the once-a-second progressUpdater
		// while playing, and sets the play and pause buttons.
		boolean isMyPlaylist = isPlayingThisPlaylist();

		if (audioService != null && isMyPlaylist) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String str = "0:00";
				if (position != -1) {
					str = TimeFormatter.format(position);
				}
				setTimeText(str);
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// The playlist travels through the manager's static current-playlist slot, set just before
		// the SAVE intent starts; the intent itself carries only the file name.
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.action.SAVE", null,
				Radio257291.this, Radio257291_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio257291_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Posts itself again every 1000 ms while the service is playing and stops once it is not. A
	 * position of -1 shows 0:00. With a cached seek bar it reposts on the seek bar, otherwise on
	 * the time view.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onItemClick(final int index) {
		// Negative indices from the adapter are ignored; any other index plays through
		// playTrackAt.
		if (index < 0) return;
		playTrackAt(index);
		getAnalyticsEventCategory();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry encodes its action in the group id and the row index in the item id, and
		// onContextItemSelected reads both back. The track info entry is added only for a non-null
		// item, and the ringtone entry also requires telephony.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && hasPhoneService()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return THIS_ACTIVITY_TYPE;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257291_activity_title);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If access was granted there, the stored request is retried through startSetRingtone,
		// which may still ask for storage permission; otherwise the request is dropped.
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						startSetRingtone(pendingPermissionType, pendingPermissionTrack);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands this list to the service and starts it at the list's current index, or 0
		// without a list. Pause and stop are plain action intents to the service's own class.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int prevTrack = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", prevTrack);
				intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventCategory();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						Radio257291.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Radio257291.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service holds this list, previous and next go to the service. Otherwise
			// they only move this list's current index and redraw the rows, without starting
			// playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						Radio257291.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Radio257291.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						Radio257291.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Radio257291.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, so a stored
			// preference decides even when the list's own mode differs.
			Playlist.ShuffleMode mode = resolvePlaybackMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode counts as
			// OFF.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index and the group id the action. Groups 1 to 3 check
		// write-settings access and then storage permission, 4 shares, 6 fetches track info, 11
		// and 12 download, 13 cancels a download, 14 and 15 play, 16 and 17 pause and stop the
		// current row, 18 resets progress and 19 deletes the cached audio. Unknown groups go to
		// the superclass.
		int index = item.getItemId();
		if (index != -1) {
			int submenu = item.getGroupId();
			switch (submenu) {
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							startSetRingtone(1, index);
						}
						else {
							requestWriteSettingsPermission(1, index);
						}
						return true;
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							startSetRingtone(2, index);
						}
						else {
							requestWriteSettingsPermission(2, index);
						}
						return true;
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							startSetRingtone(3, index);
						}
						else {
							requestWriteSettingsPermission(3, index);
						}
						return true;
					}
					break;
				case 4:
					if (shareAllowed) {
						// Errors are collected in errorMsgResId so that exactly one outcome
						// follows: a toast, or the share chooser with the buildTrackLabel text and
						// the app name as fallback.
						int errorMsgResId = 0;
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String s = buildTrackLabel(selectedItem);
								if (s.length() == 0) {
									s = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, s);
							}
							else {
								errorMsgResId = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							errorMsgResId = R.string.error_no_playlist;
						}

						if (errorMsgResId != 0) {
							Toast.makeText(Radio257291.this, errorMsgResId, Toast.LENGTH_LONG).show();
						}
						else {
							if (intent != null) {
								startActivity(intent);
							}
						}
					}
					break;
				case 6:
					// The item is stored and progress dialog 3 opened; onPrepareDialog starts the
					// actual fetch when that dialog is shown.
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							pendingTrackItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				case 11: {
					// Downloads the item and plays it once done. A PendingIntent to AudioService
					// carries the index, player type, playlist id, manager prefix, title and a
					// second PendingIntent that reloads the saved playlist. It goes to the bound
					// cache service, or inside a DOWNLOAD intent when not bound. IdGenerator gives
					// each PendingIntent its own request code, so the two are not merged into one.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = selectedItem.title;
							Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
									Radio257291_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
							}
							Intent loadIntent = Radio257291_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoPlay == null) {
								Toast.makeText(Radio257291.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(selectedItem.uri, false, true, autoPlay);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoPlay);
								startService(intent);
							}

							getAnalyticsEventCategory();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				}
				case 12: {
					// Same download path as group 11 but with no auto-play intent attached.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
							return true;
						}
					}
					break;
				}
				case 14:
				case 15:
					playTrackAt(index);
					getAnalyticsEventCategory();
					getActivityTitleForAnalytics();
					return true;
				case 16: {
					// Pause and stop act only when the chosen row is the service's current item of
					// this list; otherwise the case breaks.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								Radio257291.this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								Radio257291.this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				}
				case 18: {
					// For the current row of this list the service position is reset as well as
					// the cache progress. For any other row only the cache progress is zeroed,
					// which needs a bound cache service. The rows are redrawn only when something
					// changed.
					if (audioService != null && playlist != null) {
						boolean changed = false;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
								changed = true;
							}
						}

						if (changed) {
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if (a != null) {
								a.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				case 19: {
					// Deletes through the bound cache service, or through a DELETE intent when the
					// service is not bound.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(selectedItem.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			// A case that breaks without acting still returns true here, so the menu event counts
			// as consumed.
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the radio controls into the stub, wires the buttons, sets up the list, restores
		// the dialog and title state, and reads auto-play extras only on a fresh start. The
		// playlist is then loaded or built unless the manager is already busy with it.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257291_activity_title);
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		// A restored instance, or a launch with fromNotification set, does not auto play;
		// AutoPlayTrack is read only when there is no saved state.
		boolean noRestore = savedInstanceState == null;
		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			if (noRestore) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = noRestore && !fromNotification;

		// If the manager is already loading or expanding, no new request is sent and the receivers
		// registered in onStart handle its result. Otherwise an expandable playlist is loaded from
		// the saved file, and a fixed one is built directly from the resource arrays.
		if (!Radio257291_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257291_track_types, R.array.Radio257291_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload right away while track info is being shown or restored; otherwise allow a day-old playlist.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = TRACKS_FOLDER;
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
						R.array.Radio257291_track_files, R.array.Radio257291_track_titles,
						R.array.Radio257291_track_descriptions, R.array.Radio257291_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = resolvePlaybackMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistAdapter();
			}
		}
		else {
			// On a fresh start while the manager is busy, expandability is still computed so the
			// refresh action appears in the menu.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio257291_track_types, R.array.Radio257291_track_files);
			}

			if (Radio257291_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// The hardware volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the theme's primary color until onToolbarSwatchReady supplies a swatch color.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog to fill,
		// and closing it clears showingTrackInfo. Dialog 3 is the indeterminate fetch progress;
		// cancelling it cancels the running task and removes the dialog, so a fresh one is built
		// next time.
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(Radio257291.this)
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
				return dialog;
			}
			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	private boolean isDifferentFromLastBad(String uri) {
		// False for a null uri or one equal to lastBadHtml.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clears the pending fetch at once, then on the UI handler closes the progress dialog and
		// fills the dialog 2 fields. With stream info, the song title goes under the item title
		// after a blank line, and status, listeners, peak, maximum and bitrate lines are added.
		// Example: item "Jazz", song "Tune" gives "Jazz", an empty line, then "Tune". Without info
		// only the item title shows.
		pendingInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String nl = System.getProperty("line.separator");
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// A status of 0 counts as offline; any other value counts as online.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

						trackInfoShoutcast += nl
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);

						trackInfoShoutcast += nl
								+ getString(R.string.metadata_peak_listeners, info.peakListeners);

						trackInfoShoutcast += nl
								+ getString(R.string.metadata_max_listeners, info.maxListeners);

						trackInfoShoutcast += nl
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is forced onto the action bar with its icon when visible and removed
		// otherwise. The refresh item is kept only when needRefreshAction is set, and a progress
		// request made before the menu existed is replayed here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch so its callback cannot open a dialog after the activity
		// is gone.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				// Uses the service's now-playing text and the uri of its current item whenever it
				// has a track, even one from another list; otherwise this list's current item;
				// otherwise the app name.
				String s = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						s = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.hasShareableUri()) {
							if (s.length() > 0) {
								s += " ";
							}
							s += item2.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					s = buildTrackLabel(selectedItem);
				}

				if (s.length() == 0) {
					s = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before expanding so that refreshPlaylistAdapter can
				// scroll back to it when the new list arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventCategory();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle items leave handled false, so the superclass also receives them and its
			// result is returned.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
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
			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null,
							Radio257291.this, audioService.getClass());
					startService(intent2);
				}
				handled = true;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		// The list position is saved whenever the screen leaves the foreground, so a later refresh
		// or recreation restores it.
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a dialog is shown. For dialog 2, each field with text is shown along with
		// its heading and divider, and each empty field is hidden. For dialog 3 the fetch starts:
		// live streams query stream info unless the uri equals lastBadHtml, assets are read from
		// the playlist folder, and other items are fetched remotely.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View v;
					View v2;

					int visibility;
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String titleText;
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							titleText = getString(R.string.track_has_no_title);
						}
						else {
							titleText = trackInfoTitle;
						}
						textView.setText(titleText);
					}
					v = trackInfoView.findViewById(R.id.artist_heading);
					v2 = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						visibility = View.VISIBLE;
						if (v != null) v.setVisibility(visibility);
						if (v2 != null) v2.setVisibility(visibility);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(visibility);
						}
					}
					else {
						visibility = View.GONE;
						if (v != null) v.setVisibility(visibility);
						if (v2 != null) v2.setVisibility(visibility);
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}

					v = trackInfoView.findViewById(R.id.album_heading);
					v2 = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						visibility = View.VISIBLE;
						if (v != null) v.setVisibility(visibility);
						if (v2 != null) v2.setVisibility(visibility);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(visibility);
						}
					}
					else {
						visibility = View.GONE;
						if (v != null) v.setVisibility(visibility);
						if (v2 != null) v2.setVisibility(visibility);
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}

					v = trackInfoView.findViewById(R.id.year_heading);
					v2 = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						visibility = View.VISIBLE;
						if (v != null) v.setVisibility(visibility);
						if (v2 != null) v2.setVisibility(visibility);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(visibility);
						}
					}
					else {
						visibility = View.GONE;
						if (v != null) v.setVisibility(visibility);
						if (v2 != null) v2.setVisibility(visibility);
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}

					v = trackInfoView.findViewById(R.id.shoutcast_heading);
					v2 = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						visibility = View.VISIBLE;
						if (v != null) v.setVisibility(visibility);
						if (v2 != null) v2.setVisibility(visibility);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(visibility);
						}
					}
					else {
						visibility = View.GONE;
						if (v != null) v.setVisibility(visibility);
						if (v2 != null) v2.setVisibility(visibility);
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}

					v = trackInfoView.findViewById(R.id.description_heading);
					v2 = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						visibility = View.VISIBLE;
						if (v != null) v.setVisibility(visibility);
						if (v2 != null) v2.setVisibility(visibility);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(visibility);

							// The scroll is posted so it runs after the new text is laid out; an
							// immediate scrollTo would have no content height to move within.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						visibility = View.GONE;
						if (v != null) v.setVisibility(visibility);
						if (v2 != null) v2.setVisibility(visibility);
						if (textView != null) {
							textView.setVisibility(visibility);
						}
					}
				}
				break;
			case 3:
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastBad(item.uri)) {
							pendingTrackItem = item;
							StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {

								@Override
								public void onError(String message, int code) {
								}

								@Override
								public void onResult(StreamInfo info) {
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask task = new StreamInfoTask(listener);
							pendingInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else {
						pendingTrackItem = item;

						TrackInfoCallback listener = new TrackInfoCallback() {

							public void onUpdate(String message) {
							}

							@Override
							public void onTrackInfo(TrackInfo metadata) {
								pendingInfoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
								// A null result closes the progress dialog without opening dialog
								// 2.
								if (metadata != null) {
									trackInfoTitle = metadata.title;
									trackInfoArtist = metadata.artist;
									trackInfoAlbum = metadata.album;
									trackInfoYear = metadata.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							}
						};
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							pendingInfoTask = task;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "radio" and uri "a.mp3" open the asset
								// "radio/a.mp3"; a null or empty folder opens the uri as given.
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e) {
								// When the asset cannot be opened, the pending state is cleared
								// and removal of dialog 3 is posted rather than done here, while
								// that dialog is still being prepared.
								e.printStackTrace();
								pendingInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						}
						else {
							RemoteMetadataTask task = new RemoteMetadataTask(listener);
							pendingInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed on the next handler pass.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							} );
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from startSetRingtone. A grant finishes the stored track with the
		// matching type; a denial or an empty result does nothing. The pending pair is cleared for
		// every code.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable screen, the manager's stored status decides: EXPANDED runs
		// the expansion again, SAVED reloads the file if it is at most a day old, and any other
		// status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio257291_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is left out, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds with the START action and player type 3 unless a bind exists or is pending, then
		// registers the three local receivers once each; the null checks pair with onStop setting
		// them back to null. The final syncPlaybackUi covers a service that is already bound.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null,
					Radio257291.this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257291.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Saves an expandable list unless the manager is already saving or expanding, cancels the
		// cache pass, unbinds, and unregisters every receiver. The seek bar and title views are
		// dropped so they are looked up afresh after the next start.
		super.onStop();
		if (playlistExpandable && !Radio257291_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int textColor) {
		// A colorPrimary of -1 keeps the controls' background as it is; a textColor of -1 makes
		// applyToolbarTheme fall back to the theme's primary color.
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
