/*
 * Shows a radio playlist in a list, lets the user play, pause, stop and step through it, and keeps
 * the on-screen controls in step with a separately running AudioService. onStart binds that
 * service and registers local broadcast receivers for playback, ringtone and playlist-manager
 * events; onStop saves an expandable playlist, unbinds and unregisters them again. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio257248_PlaylistManager,
 * whose results arrive as broadcasts and reach the service through syncServicePlaylist, which
 * keeps the service's current track. Context-menu actions cover playback, cache downloads, a
 * track-info dialog, sharing, and setting a track as ringtone, notification or alarm sound behind
 * two permission steps. The playlist field, the two service references and the
 * pendingRequest/pendingType pair are shared by all these paths.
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

public class Radio257248 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Last toolbar primary color from onToolbarSwatchReady; it is stored only when that color is
	 * not opaque white, and it then also paints the music_controls strip.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it to
	 * fall back to the app name when there is nothing else to share.
	 */
	int                     appNameRes           = -1;
	/**
	 * Request code (one of the REQUEST_SET_* constants) of a sound-setting action that is waiting
	 * for a permission; -1 means none is pending. It survives the trip through the settings screen
	 * and the permission prompt.
	 */
	private int pendingRequest = -1;
	/**
	 * Playlist position that goes with pendingRequest, despite the name; -1 means none. Both
	 * fields are set and cleared together.
	 */
	private int pendingType = -1;
	/**
	 * Refreshed in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Single Toast reused by showToast so quick successive messages replace one another on screen.
	 */
	private Toast                   toast                = null;
	protected RecyclerView             playlistView;
	protected LinearLayoutManager      layoutManager;
	/**
	 * Set only by onCreateOptionsMenu when needRefresh holds; while it is null, updateRefreshItem
	 * cannot show the spinner and records the wish in startProgressOnReady instead.
	 */
	private MenuItem                refreshItem;
	/**
	 * The activity's playlist; when the service already holds the same playlist, this field is
	 * pointed at the service's instance so index and state changes made by the service show in the
	 * list.
	 */
	private Playlist                   playlist;
	private SetRingtoneReceiver     ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver    receiver;
	private LocalBroadcastManager	localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheSyncTask           cacheSyncTask;
	/**
	 * True from onServiceConnected until onStop unbinds; onStart and playTrack check it to avoid
	 * binding twice.
	 */
	private boolean audioBound         = false;
	/**
	 * Set as soon as a bind is requested and cleared on unbind, so onStart does not bind again
	 * while a connection is still on its way.
	 */
	private boolean audioStarting      = false;

	/**
	 * True when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * then starts it. It is kept across recreation in the saved state.
	 */
	private boolean startProgressOnReady;
	/**
	 * These flags decide which sound and share entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Whether the refresh menu item is kept; set when the playlist is expandable and saved across
	 * recreation.
	 */
	private boolean needRefresh;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader statusListener;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
	 * recreation and compared with the no_track string to decide whether a stop should blank the
	 * title.
	 */
	private String statusText;
	/**
	 * Toggled on each blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the constructing thread's looper, so Runnables posted from the info-task
	 * callbacks run on the UI thread where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification; cleared after the first
	 * chance to start playback so rebinding does not restart it.
	 */
	private boolean autoPlayOnStart;

	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, or -1; consumed once by
	 * onServiceConnected or refreshPlaylistView, whichever runs with both the service and the
	 * playlist present.
	 */
	private int autoPlayTrack = -1;

	/**
	 * URI of the last live stream whose info lookup returned nothing; isNewHtml uses it to skip a
	 * repeat lookup. Volatile so a write made on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated in onCreateDialog(2) and filled in onPrepareDialog; onSaveInstanceState reads its
	 * scroll view.
	 */
	private View trackInfoView;
	/**
	 * True while the track-info dialog is meant to be open; cleared by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog, saved across recreation and reapplied after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; contextItemSelected sets it before showDialog(3) and
	 * onPrepareDialog reads it, and it is saved as a Parcelable so a running lookup can be
	 * recognised after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task; the progress dialog's cancel handler and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * These strings hold the contents of the track-info dialog; the lookup callbacks fill them and
	 * onPrepareDialog shows each one, hiding sections that are empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Placeholder colors until applyTheme runs at the end of onCreate and again in
	 * onToolbarSwatchReady.
	 */
	private int themeColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	// region Audio service	
	private AudioService audioService;
	/**
	 * Bridges the bound AudioService to this screen: on connect it syncs the controls, settles
	 * whose playlist the service uses, and then runs any pending auto-play once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; get() can return null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;

			// Get current status
			refreshPlaybackUi();

			// If this playlist is paused, start the blinker
			if (audioService != null) {
				// The blinker flashes the time only when the service is paused on this activity's
				// own playlist, not on another list.
				if (isPlayingCurrent()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			}

			// A service with no playlist or an empty one receives ours; one that already holds the
			// same playlist keeps its instance, and a different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist sp = audioService.getPlaylist();
				if (sp == null || sp.size() == 0) {
					// New AudioService, so send the playlist
					audioService.setPlaylist(playlist);
					// Player type 3 is assigned every time this class hands the service a
					// playlist; auto-advance is turned off here as well.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// Service already has a playlist. Make sure it's the same as ours.
					if (playlist.isSameAs(sp)) {
						// Adopting the service's instance makes both share one current index and
						// state, so the list and the player cannot drift apart.
						playlist = sp;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Update the adapter to use the service's playlist.
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(sp);
						}
					}
				}

				// Auto-play may start only when the service is stopped, or paused on some other
				// playlist; for example, after returning to this screen while this same playlist
				// is paused, canAutoPlay is false and the pause is kept.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit track from the launch intent wins over playing from the top; both
				// are cleared whether or not playback started, so a later reconnect does not
				// replay them.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// nulls it.
			audioBound = false;
		}
	};
	// endregion

	// region Cache service
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Connects to the audio cache service so context-menu downloads and the cache sync task can
	 * call it directly instead of sending intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The generic cache file is switched in first, then this activity's own cache file is
			// prefetched.
			cacheService.switchCache("audio_cache.dat");
			cacheService.prefetchCache("Radio257248_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			statusListener = null;
		}
	};
	// endregion

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second: each run updates the seek bar and time text, then
	 * reposts itself only while the service is still playing, so the loop ends by itself on pause
	 * or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int pos = audioService.getPosition();
					// -1 means the service has no position yet, so the text shows 0:00.
					if (pos != -1) {
						progressBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						progressBar.setProgress(pos);
						setTimeText("0:00");
					}
	
					if (audioService.isPlaying()) {
						// Reposted through whichever view is present: the seek bar when it exists,
						// otherwise the time view.
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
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
	public final void onItemClick(int position) {
		// Negative positions are ignored so an adapter click without a valid row does not reach
		// playTrack.
		if (position < 0)
			return;
		playTrack(position);
		getRadioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Turns playback broadcasts from AudioService into UI updates; every broadcast is dropped
	 * while the service plays a different playlist, so another screen's playback never changes
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean thisPlaylist = isPlayingCurrent();

			if (!thisPlaylist)
				return;

			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");

				// Enum valueOf throws when the extra is missing or names no known state.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
				// A new track is loading: show its title, switch to the pause button, stop any
				// pause blinking and force the time visible, since the blinker may have left it
				// hidden, and rewind the seek bar.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Playing:
					// Playing resyncs time and title from the service and restarts the one-second
					// position poll.
					refreshPlaybackUi();
					updatePlayButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
					break;
				case Paused:
					updatePlayButtons(false);
					if (blinker != null)
						blinker.start();
					break;
				case Stopped:
					// onStop nulls progressBar, so it is looked up again before resetting.
					if (progressBar == null)
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
					// The title is blanked on stop unless it already shows the no_track
					// placeholder, which is left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so each item reflects the new playback
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position extra defaults to 0 when missing, which shows 0:00.
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no_track placeholder; while stopped,
				// any other incoming text is blanked unless the title already shows the
				// placeholder, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped && statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives results of load, expand and save requests sent to Radio257248_PlaylistManager; the
	 * playlist itself is taken from the manager's static getLastPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: true when the service has no playlist or
				// holds the old one, so it should be given the newly loaded one.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// A loaded playlist always starts with repeat off, while the shuffle mode comes
				// from the saved preference.
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode smode = getPlaylistMode();
				Playlist pl = Radio257248_PlaylistManager.getLastPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = mode;
					playlist.shuffleMode = smode;
					// The service gets the new list first, then the view is rebound and the list
					// is saved back through the manager.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Re-sync the player
					refreshPlaybackUi();

					// As in onServiceConnected, a paused playback of this playlist restarts the
					// time blinking.
					if (audioService != null && isPlayingCurrent()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}

				return;
			} else if ("com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt by expansion; its result
				// arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
				return;
			} else if ("com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as the loaded case, but without saving, since expandPlaylist
				// already asks the manager to save after expanding.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode smode = getPlaylistMode();
				Playlist pl = Radio257248_PlaylistManager.getLastPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = mode;
					playlist.shuffleMode = smode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner started by expandPlaylist is stopped once expansion finishes,
				// successfully or not.
				hideRefreshItem();
				return;
			} else if ("com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that PlaylistStatus does not define; only
					// an expansion error needs the spinner stopped.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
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
				return;
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping its current track. If the service holds
	 * another playlist entirely, nothing is handed over. If it holds a different instance of the
	 * same playlist, the current index is carried over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist sp = audioService.getPlaylist();
			if (sp != null) {
				Playlist.ensureInitialized();
				if (!sp.matches(playlist)) {
					// The service plays some unrelated playlist, so it keeps it and this method
					// returns without replacing it.
					if (!sp.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it still points at the service's
					// current item; otherwise that item is searched in the new list by identity
					// and then by URI. For example, if the old index is -1 and the current item
					// sits at position 6 of the new list, index 6 is set.
					int positionToSave = sp.getCurrentIndex();
					if (positionToSave == -1 || !AudioItem.areSame(
							sp.getItem(positionToSave), audioService.getCurrentItem())) {
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null) {
							positionToSave = newPlaylist.indexOf(ai);
							if (positionToSave == -1) {
								// Fall back to looking the item up by its URI.
								positionToSave = newPlaylist.indexOfUri(ai.uri);
							}
						} else {
							positionToSave = -1;
						}
					}
					// An index not found (-1) or out of range leaves the new playlist's index
					// untouched.
					if (newPlaylist.isValidIndex(positionToSave)) {
						newPlaylist.setCurrentIndex(positionToSave);
					}
				}
				// Copies the service's playback state so the list shows the right state for the
				// current row.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Builds the share text for an item. With a title it gives "title (album, artist, extra)",
	 * listing only the non-empty parts, followed by a space and the URI when that is shareable;
	 * without a title it gives just the URI. The result is always wrapped in the listening_to
	 * string.
	 */
	private String describeItem(AudioItem audioItem) {
		String description = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			String title = audioItem.title;
			String album = audioItem.album;
			String artist = audioItem.artist;
			// The third bracketed part is taken from the item's year field.
			String shoutcast = audioItem.year;
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
			if (hasAlbum || hasArtist || hasShoutcast) {
				// Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
				// 1999)"; with no album, artist or year it gives just "Song".
				description += title + " (";
				if (hasAlbum) {
					description += album;
					if (hasArtist) {
						description += ", " + artist;
					}
					if (hasShoutcast) {
						description += ", " + shoutcast;
					}
				} else if (hasArtist) {
					description += artist;
					if (hasShoutcast) {
						description += ", " + shoutcast;
					}
				} else if (hasShoutcast) {
					description += shoutcast;
				}

				description += ")";
			} else {
				description += title;
			}
			if (audioItem.hasShareableUri()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += audioItem.uri;
			}
		} else {
			if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
				description = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * False when the service or the playlist is missing; otherwise true when the service's
	 * playlist is the same playlist as ours, which decides whether service events concern this
	 * screen.
	 */
	private boolean isPlayingCurrent() {
		if (audioService == null || playlist == null)
			return false;

		Playlist servicePlaylist = audioService.getPlaylist();
		return playlist.isSameAs(servicePlaylist);
	}

	/**
	 * Copies the service's state onto the controls, but only while the service plays this
	 * playlist. The title is set only when trackTitleView is still null, which playTrack and
	 * onStop arrange, so a title shown by a broadcast is not overwritten.
	 */
	private void refreshPlaybackUi() {
		if (audioService == null || !isPlayingCurrent())
			return;

		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int pos = audioService.getPosition();
			setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
			if (audioService.isPlaying() && currentTimeView != null) {
				// Starts the one-second poll; progressUpdater stops itself once playback ends.
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}

		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * Shows the pause button only when playback is running on this playlist, and the play button
	 * in every other case; the buttons are looked up lazily because onCreate may have run before
	 * the controls were inflated.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean thisPlaylist = isPlaying && isPlayingCurrent();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (thisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (thisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			// Looked up lazily because the view can be missing at first.
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String title) {
		// Recorded before the view lookup so the text is saved across recreation even when the
		// view is missing.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and then only its text is changed, so a new message replaces
			// the one on screen instead of queuing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies a shuffle mode to our playlist and to the service's playlist, which may be a
	 * different instance, and persists it under PLAYLIST_MODE where getPlaylistMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode smode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = smode;
		}
		Playlist sp = audioService != null ? audioService.getPlaylist() : null;
		if (sp != null) {
			sp.shuffleMode = smode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", smode.name());
				// commit writes synchronously, so a following getPlaylistMode already sees the new
				// value.
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a repeat mode through the service, to our playlist, and to the shared preferences
	 * under REPEAT_MODE; a toast is shown only for a non-empty message.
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
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The share item is pinned to the action bar with its icon or removed altogether, and the
		// refresh item is kept only while needRefresh holds.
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
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that refreshItem is
			// available.
			if (startProgressOnReady) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload receives the inflater and menu with an extra flag of false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			// Share text is chosen in order: the service's now-playing text plus the current
			// item's shareable URI, then the playlist's current item through describeItem, then
			// the app name.
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String playingTitle = audioService.getNowPlayingText();
				if (playingTitle != null && playingTitle.length() > 0) {
					// The no_track placeholder is never shared as a title.
					if (!playingTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, playingTitle);
					}
				}
				AudioItem ai = audioService.getCurrentItem();
				if (ai != null && ai.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += ai.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem ai = playlist.getCurrentItem();
					message = describeItem(ai);
				}
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, because refreshPlaylistView restores it from the
			// same preference once the expanded list comes back.
			savePosition();
			expandPlaylist();
			getRadioEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			// The shuffle cases leave handled false, so the item is also passed to the superclass
			// and its answer is returned.
			Playlist.ShuffleMode smode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(smode, null);
			break;
		case R.id.shuffle_mode_on:
			smode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(smode, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes are applied only when a playlist exists; otherwise the item falls
			// through to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				// Stop goes through a service intent with the service's own stop action rather
				// than a direct call.
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		}
		// Unhandled items go to the superclass, and its boolean is returned as is.
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		return true;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds the long-press menu for one row. Each entry's group id encodes the action
		// (Menu.NONE plus a small number) and its item id carries the row position, which
		// onContextItemSelected decodes.
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio; hasPhoneService treats an unavailable
		// telephony manager as having one.
		if (ringtoneEnabled && hasPhoneService())
			menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the playlist position; -1 marks an item that did not come from
		// onCreateItemContextMenu.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		// Stops playback only when this row is the service's current item of this playlist; for
		// any other row the selection does nothing and the method returns true.
		case Menu.NONE + 17:
			if (audioService != null && playlist != null) {
				boolean currentList = playlist.isSameAs(audioService.getPlaylist());
				boolean playingThisItem = currentList && playlist.isCurrentIndex(position);
				if (playingThisItem) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
					return true;
				}
				// Otherwise some other item is now playing so we don't need to do anything.
			}
			break;
		// Both group ids start the chosen row through playTrack.
		case Menu.NONE + 15:
		case Menu.NONE + 14:
			playTrack(position);
			getRadioEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pauses only when this row is the one playing from this playlist.
		case Menu.NONE + 16:
			if (audioService != null && playlist != null) {
				boolean currentList = playlist.isSameAs(audioService.getPlaylist());
				boolean playingThisItem = currentList && playlist.isCurrentIndex(position);
				if (playingThisItem) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
					return true;
				}
				// Otherwise some other item is now playing so we don't need to do anything.
			}
			break;
		// Download then play: only downloadable items that are not live streams qualify. A PLAY
		// intent for this row is wrapped in a PendingIntent the cache service fires after the
		// download, together with a PendingIntent that reloads the saved playlist first.
		case Menu.NONE + 11:
			if (playlist != null) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
					// Fresh request codes from IdGenerator keep these PendingIntents from being
					// matched to earlier ones, since the system reuses a PendingIntent whose
					// intent and request code are equal.
					int requestCode = IdGenerator.next();
					Playlist pl = playlist;
					String title = ai.title;
					Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
					if (pl != null) {
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", pl.id);
					}
					playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
							Radio257248_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
					}
					Intent loadIntent = Radio257248_PlaylistManager.createLoadIntent(this, "Radio257248_playlist.json");
					playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					// Without a PendingIntent the download would have nothing to start afterwards,
					// so an error is shown instead.
					if (playPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// When the cache service is bound the download is queued directly; otherwise
					// an explicit DOWNLOAD intent with the autoplay intent starts the service.
					if (cacheService != null) {
						cacheService.enqueueDownload(ai.uri, false, true, playPendingIntent);
					} else {
						Intent i = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", ai.uri);
						i.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
						i.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(i);
					}
					getRadioEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		// Download only, with autoplay off, under the same rule against live streams and
		// non-downloadable items.
		case Menu.NONE + 12:
			if (playlist != null) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(ai.uri);
						return true;
					}
					Intent i = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra(
							"com.mivorio.dev661033.app964542.extra.FROM_URI",
							ai.uri);
					i.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
					startService(i);
					return true;
				}
			}
			break;
		case Menu.NONE + 13:
			// Cancelling needs a bound cache service; otherwise the selection falls through to
			// return true without effect.
			if (playlist != null && cacheService != null) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null) {
					cacheService.cancelDownload(ai.uri);
					return true;
				}
			}
			break;
		// Resets the saved listening progress of a row to 0; for the row now playing, the
		// service's position is rewound too. Rows are redrawn only after an update.
		case Menu.NONE + 18:
			if (audioService != null && playlist != null) {
				boolean currentList = playlist.isSameAs(audioService.getPlaylist());
				boolean playingThisItem = currentList && playlist.isCurrentIndex(position);
				boolean updated = false;
				if (playingThisItem) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();

					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					updated = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		// Deletes a cached file, directly when bound or through an explicit DELETE intent.
		case Menu.NONE + 19:
			if (playlist != null) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null) {
					if (cacheService != null) {
						cacheService.deleteCache(ai.uri);
						return true;
					}
					Intent i = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra(
							"com.mivorio.dev661033.app964542.extra.FROM_URI",
							ai.uri);
					startService(i);
					return true;
				}
			}
			break;
		case Menu.NONE + 6:
			// Track info; the lookup starts when the progress dialog is prepared.
			if (playlist != null) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null) {
					ai.type.isLiveStream();
					// trackInfoItem must be set before showDialog(3), because onPrepareDialog
					// reads it to start the lookup.
					trackInfoItem = ai;
					showDialog(3);
				}
			}
			return true;
		// Sound entries take two steps: on Android M and later the user must first allow system
		// settings changes, then setSoundWithPermission asks for storage access. The notification
		// entry uses the REQUEST_SET_PLAYLIST code.
		case Menu.NONE + 1:
			if (ringtoneEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettings(
							REQUEST_SET_RINGTONE,
							position);

					return true;
				}

				setSoundWithPermission(REQUEST_SET_RINGTONE, position);
				return true;
			}
			break;
		case Menu.NONE + 2:
			if (notificationEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettings(
							REQUEST_SET_PLAYLIST,
							position);

					return true;
				}

				setSoundWithPermission(REQUEST_SET_PLAYLIST,
						position);
				return true;
			}
			break;
		case Menu.NONE + 3:
			if (alarmEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettings(
							REQUEST_SET_ALARM,
							position);

					return true;
				}

				setSoundWithPermission(REQUEST_SET_ALARM,
						position);
				return true;
			}
			break;
		case Menu.NONE + 4:
			// Shares the chosen row's describeItem text, with the app name as fallback, or shows
			// an error toast when there is no playlist or item.
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						String message = describeItem(ai);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Cases that break out of the switch still report the selection as handled.
		return true;
	}

	private void setSoundWithPermission(int requestCode, int position) {
		// Recorded first so the permission dialog, onRequestPermissionsResult and onActivityResult
		// can all resume the same action.
		pendingRequest = requestCode;
		pendingType = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// When the platform asks for a rationale, the explanation dialog runs first and
			// requests permission on OK; otherwise permission is requested directly. Either way
			// the result comes back in onRequestPermissionsResult with the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio257248.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequest = -1;
									pendingType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								pendingRequest = -1;
								pendingType = -1;
							}
						}
				);
			} else {

				// Finally request permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}
		// With permission already granted, the request code maps to its RingtoneManager type and
		// the pending pair is cleared.
		if (requestCode == REQUEST_SET_RINGTONE) {
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
		} else if (requestCode == REQUEST_SET_PLAYLIST) {
			setAsSound(position,
					RingtoneManager.TYPE_NOTIFICATION);
		} else if (requestCode == REQUEST_SET_ALARM) {
			setAsSound(position,
					RingtoneManager.TYPE_ALARM);
		}
		pendingRequest = -1;
		pendingType = -1;
	}

	/**
	 * Hands one playlist item to SetRingtoneService as the given sound type, after checks in this
	 * order: external storage mounted, playlist present, valid index, not a live stream, and a
	 * phone radio for ringtones. Each failed check shows its own toast instead.
	 */
	private void setAsSound(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem ai = null;
				if (playlist.isValidIndex(position)) {
					ai = playlist.getItem(position);
				}

				if (ai != null) {
					if (ai.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The service gets the item, the playlist folder and the sound type; its reply
					// comes back through SetRingtoneReceiver.
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", ai);
					i.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(i);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		// Maps a RingtoneManager type to a display name for the error toasts; any other type
		// throws IllegalArgumentException.
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	// region Activity callbacks
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and list, restores saved state, then either builds the playlist at
		// once from resources or asks the playlist manager to load it; the service connection
		// later fills in playback state.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio257248_activity_title);

		// The radio controls are inflated into the stub; a failed inflation hides the stub.
		ViewStub box = (ViewStub) findViewById(R.id.music_controls);
		if (box != null) {
			box.setLayoutResource(R.layout.radio_controls);
			box.setInflatedId(View.NO_ID);
			View view = box.inflate();
			if (view == null)
				box.setVisibility(View.GONE);
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its size, so it
		// can skip re-measuring.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean hasTrackInfo = false;
		// Restores track-info, title and refresh state saved by onSaveInstanceState; each key must
		// match the one written there.
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				hasTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean startingFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play extra is honoured only on a fresh start, so a rotation does not
			// restart the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			startingFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = (savedInstanceState == null) && !startingFromNotification;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file with a one-day maximum age, or 0 when a track-info dialog is being restored; a
		// fixed playlist is built right here from the resource arrays.
		if (!Radio257248_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257248_track_types, R.array.Radio257248_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(showingTrackInfo || hasTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio257248/radio_playlist_964542_661033_257248";
				expander = expander.withResources(this,
						R.array.Radio257248_track_files,
						R.array.Radio257248_track_titles,
						R.array.Radio257248_track_descriptions,
						R.array.Radio257248_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				// A fixed playlist is complete at once, so it is shown right away without a round
				// trip through the manager.
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy: only a fresh start recomputes the flags, and an
			// expansion in progress gets its spinner back.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio257248_track_types, R.array.Radio257248_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio257248_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Volume buttons will control music stream while we are open.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyTheme to take the color from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Binds the current playlist to the list, restores the saved scroll row and, once both service
	 * and playlist exist, runs any pending auto-play under the same rule as onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null) {
			// The first call creates the adapter with this activity as context and both listeners;
			// later calls only swap the playlist in.
			playlistView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio257248));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" is written by savePosition; 0 scrolls to the top when nothing was saved.
			int scrollPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}

		// Start the requested track if the player is stopped, or paused on another playlist.
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped or paused on another list;
			// autoPlayOnStart is cleared after either branch so it runs at most once.
			if (autoPlayTrack >= 0) {
				Playlist shared = audioService.getPlaylist();
				boolean matchesPlayer = playlist.isSameAs(shared);
				if (audioService.isStopped() || (audioService.isPaused() && !matchesPlayer)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				Playlist shared = audioService.getPlaylist();
				boolean matchesPlayer = playlist.isSameAs(shared);
				if (audioService.isStopped() || (audioService.isPaused() && !matchesPlayer)) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	private SharedPreferences getPrefs() {
		// One preferences file holds the shuffle and repeat modes written by setShuffleMode and
		// setRepeatMode.
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Shuffle mode comes first from the saved preference, then from our playlist, then from
		// the service, and is SEQUENTIAL when none exists; an unknown saved name makes valueOf
		// throw.
		Playlist.ShuffleMode smode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			smode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (smode == null) {
			if (playlist != null) {
				smode = playlist.shuffleMode;
			} else if (audioService != null) {
				smode = audioService.getShuffleMode();
			} else {
				smode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return smode;
	}

	private void savePosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible, together with
			// the playlist's state and current index.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisibleItem);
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
	 * Makes a row current and asks the service to play it. Nothing is sent until the adapter has
	 * that row and the service is connected, which is why the auto-play paths wait for both.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem ai = adapter != null ?
				adapter.getItem(position) : null;
		if (ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			i.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
			startService(i);
			// Nulling the view makes the next refreshPlaybackUi set the title from the service
			// again.
			trackTitleView = null;
			// Bind if the audio service isn't bound yet.
			if (!audioBound) {
				audioStarting = true;
				bindService(i, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private static String getRadioEventName() {
		// Builds the event name "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays passed as extras
	 * and to save it afterwards; a base playlist with the current shuffle mode and repeat off is
	 * stored as the manager's last playlist first. The result arrives as PLAYLIST_EXPANDED or an
	 * ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio257248_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio257248/radio_playlist_964542_661033_257248";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio257248_PlaylistManager.setLastPlaylist(expander.build());
		i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257248_track_files);
		i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257248_track_titles);
		i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257248_track_descriptions);
		i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257248_track_types);
		i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257248_playlist.json");
		i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		// Starts the spinner now, or marks it to start once the menu exists.
		updateRefreshItem();
	}

	private void loadPlaylist(long maxAge) {
		Intent i = new Intent("com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.action.LOAD", null, this,
				Radio257248_PlaylistManager.class);
		i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257248_playlist.json");
		// maxAge is forwarded to the manager with the file name to load.
		i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position is saved on every pause so it can be restored when the list is rebound.
		savePosition();
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Rebinds the audio service when neither bound nor binding, registers the three receivers once
	 * each (onStop unregisters and nulls them), and resyncs the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		PlayerType type = PodcastPreferences.getPlayerType(this);
		playerMode = type;

		if (!audioBound && !audioStarting) {
			audioStarting = true;
			Intent i = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this,
					AudioService.class);
			// Binding uses a START intent with player type 3, the type used throughout this class.
			i.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(i, playerConnection, BIND_AUTO_CREATE);
		}

		if (receiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			receiver = new AudioServiceReceiver();
			if (receiver != null) {
				localBroadcastManager.registerReceiver(receiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Sync with the player
		refreshPlaybackUi();
	}

	@Override
    protected void onStop() {
		super.onStop();

		// An expandable playlist is saved when leaving, unless the manager is already saving.
		if (playlistExpandable) {
			if (!Radio257248_PlaylistManager.isSaving(this))
				savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags so onStart binds again next time.
		if (audioBound) {
			unbindService(playerConnection);
			audioBound = false;
			audioStarting = false;
		}
		if (receiver != null) {
			localBroadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are nulled so the lazy lookups find fresh ones after a restart.
		trackTitleView = null;
        progressBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onDestroy() {
		// A running info lookup is cancelled and the service reference dropped before the
		// superclass tears down.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

    @Override
    protected void onRestart() {
        super.onRestart();

		// On return to the screen, an expandable playlist follows the manager's stored status:
		// EXPANDED triggers a fresh expansion, SAVED reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();

            PlaylistStatus status = Radio257248_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
    }

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the dialog and title state that onCreate restores under the same keys.
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			// The scroll is read live from the dialog's scroll view, since the field may be stale.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	// endregion
	
	@Override
	public void onClick(View view) {
		// Dispatches the control buttons; play, pause and stop go to the service as intents, while
		// previous and next move our own playlist when the service plays something else.
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes at the playlist's current index, or 0 when there is no playlist.
				i.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
				startService(i);
				getRadioEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			// isPlayingCurrent has already checked that audioService is not null, so the intent
			// can use it.
			if (isPlayingCurrent()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				// Moving the index locally only marks a different row; the list is redrawn to show
				// it.
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrent()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows which one is now active.
			Playlist.ShuffleMode smode = getPlaylistMode();
			if (smode == Playlist.ShuffleMode.SEQUENTIAL) {
				smode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(smode, getString(R.string.audio_shuffle_is_on));
			} else {
				smode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(smode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	private boolean isNewHtml(String s) {
		// True for a non-null URI other than the last one whose stream info lookup failed.
		return s != null && !s.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Dialog 2 shows the track info, dialog 3 is the indeterminate progress dialog shown
		// during the lookup.
		switch(id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);

			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the task, clears the item and removes
					// dialog 3 so the next request builds a fresh one.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills each info section from the track fields; a section with an empty value has its
		// heading, divider and text hidden.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title string instead.
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position once laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the dialog is laid out; scrolling
							// before layout would have no effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Starts the lookup for the item set by the context menu. Live streams query stream
			// info unless their URI failed last time; other items read tags from the asset file or
			// from the remote URI.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						TrackInfoTaskListener callback = new TrackInfoTaskListener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								if (info == null) {
									// A null result records this URI, so the next request for it
									// skips the network and shows the basic info.
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					// A stream that failed last time gets the empty result at once.
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A file that could not be read has no tags.
						onResult(info != null ? info.title : null, info != null ? info.album : null, info != null ? info.artist : null, info != null ? info.year : null);
					}

					public void onResult(final String title, final String album, final String artist,
							final String year) {
						// The callback clears the task and posts to the UI thread, where the
						// progress dialog is swapped for the info dialog.
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									// Falls back to the playlist title when the file has no title
									// tag.
									trackTitle = title != null && title.length() > 0 ? title : item.title;
									trackAlbum = album;
									trackArtist = artist;
									trackYear = year;
									trackShoutcast = "";
									trackDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					infoTask = task;
					try {
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets are opened relative to the playlist folder when it is non-empty;
						// for example, folder "radio" and URI "a.mp3" give "radio/a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the info dialog still appears with the
						// item's title and description and empty tags.
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackTitle = item.title;
									trackAlbum = "";
									trackArtist = "";
									trackYear = "";
									trackShoutcast = "";
									trackDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteMetadataTask task = new RemoteMetadataTask(callback);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// Without an item, for example after the lookup was cancelled, the progress dialog is
			// simply removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Fills the dialog fields from a stream info result and swaps the progress dialog for the info
	 * dialog on the UI thread; the shared StreamInfo.empty() instance, matched by identity, counts
	 * as no data.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo result) {
		infoTask = null;
		trackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String extra;
					if (result != null && result != StreamInfo.empty()) {
						String eol = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							// A known song title is shown under the station title, separated by a
							// blank line.
							trackTitle = item.title + eol + eol + result.getSongTitle();
						} else {
							trackTitle = item.title;
						}

						// A non-zero status counts as online; the listener counts and bitrate
						// follow, one per line.
						extra = getString(result.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
						extra += getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + eol;
						extra += getString(R.string.metadata_peak_listeners,
								result.peakListeners) + eol;
						extra += getString(R.string.metadata_max_listeners,
								result.maxListeners) + eol;
						extra += getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackTitle = item.title;
						extra = "";
					}
					trackShoutcast = extra;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

    // region - Permission request -
    private static final int WRITE_SETTINGS_RESPONSE = 50;
    /**
     * Request codes 1 to 3 serve both the storage permission prompt and the pendingRequest value;
     * 50 marks the return from the system write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_PLAYLIST = 2;
    private static final int REQUEST_SET_ALARM = 3;

    private void showPermissionDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettings(int requestCode, int position) {
        // Opens the system page that lets this package change system settings; onActivityResult
        // resumes the pending action when the user comes back.
        pendingRequest = requestCode;
        pendingType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                                startActivityForResult(intent, WRITE_SETTINGS_RESPONSE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequest = -1;
                        pendingType = -1;
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_PLAYLIST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequest = -1;
        pendingType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: when writing is now allowed and an action is pending, it
        // continues into the storage permission step; otherwise the pending pair is dropped.
        if (requestCode == WRITE_SETTINGS_RESPONSE) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingType != -1) {
                    setSoundWithPermission(pendingRequest, pendingType);
                }

            } else {
                pendingRequest = -1;
                pendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager systemService =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return systemService == null || systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    // endregion - Permission request -

	private void updateRefreshItem() {
		// Expands the refresh item's action view to show the spinner, or remembers the request
		// until onCreateOptionsMenu supplies the item.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}

	/**
	 * Collapses the spinner when the item exists and drops any deferred request, so a later menu
	 * build does not start it.
	 */
	private void hideRefreshItem() {
		// Stop the "spinner" animation
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressOnReady = false;
	}

	/**
	 * Asks the playlist manager to write the playlist to its JSON file; the playlist itself is
	 * handed over through the manager's static setLastPlaylist, not through the intent.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev661033.app964542.Radio257248.PlaylistManager.action.SAVE", null, this,
				Radio257248_PlaylistManager.class);
		i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257248_playlist.json");
		Radio257248_PlaylistManager.setLastPlaylist(playlist);
		startService(i);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257248_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int iconTextColor) {
		// Opaque white, which equals -1, is ignored as a background color, and the icon and text
		// color is always applied.
		if (primaryColor != 0xffffffff) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(iconTextColor);
	}

	private void applyTheme(int newThemeColor) {
		// -1 means: take the color from the toolbar theme
		if (newThemeColor == 0xffffffff) {
			// If the toolbar theme attribute is missing, themeColor keeps its previous value.
			int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				newThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeId));
				themeColor = newThemeColor;
			}
		} else {
			themeColor = newThemeColor;
		}

		// The accent color starts as the theme color and is replaced by the theme's accent when a
		// toolbar theme exists.
		accentColor = themeColor;	// Default color is same as theme color
		int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeId), themeColor);
		}

		// Play, pause, stop, title and time are all tinted with the theme color.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(themeColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Background pass that reconciles the cache records of every playlist item with the files on
	 * disk and marks the item now playing. host must be assigned before execute, since it is read
	 * without a check; the loops stop early when cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257248 host;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (host.playlist != null && host.cacheService != null) {
				boolean useCache = CacheSettings.isCacheEnabled();
				boolean downloadAll = CacheSettings.isDownloadEnabled();
				// With a connected service, the current item is the service's item when it plays
				// this playlist, and an empty item otherwise, so no row matches.
				if (host.audioService != null) {
					Playlist sp = host.audioService.getPlaylist();
					boolean playingCurrent = host.playlist.isSameAs(sp);
					AudioItem current = playingCurrent
							? host.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = host.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem ai = host.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							boolean isMatch = ai.isSameAs(current);
							if (host.cacheService.isDownloaded(uri)) {
								CacheItem ci = host.cacheService.getCacheItem(uri);
								// An item flagged as cached whose file is gone, or whose cache is
								// disabled, loses the flag.
								if (ci.cached) {
									boolean cacheFound =
											useCache && host.cacheService != null
													&& ci.fileName != null && ci.fileName.length() > 0
													&& new File(host.cacheService.getCachePath(ci.fileName)).exists();
									if (!cacheFound) {
										host.cacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFound =
											useCache && host.cacheService != null
													&& ci.fileName != null && ci.fileName.length() > 0
													&& new File(host.cacheService.getCachePath(ci.fileName)).exists();
									if (cacheFound) {
										host.cacheService.setFlag(uri, true);
									} else {
										host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = ci.state;
								// With download-all on, queued items start downloading, skipping
								// live streams and items that are not downloadable.
								if (downloadAll && state == CacheItem.CacheState.QUEUED) {
									if (ai.isDownloadable() && !ai.type.isLiveStream()) {
										host.cacheService.download(ai.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// A row still marked as playing or streaming is set to STOPPED
									// unless it is the service's current item of this playlist.
									if (!playingCurrent || !isMatch) {
										host.cacheService.setStatus(uri,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playingCurrent && isMatch) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										host.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (host.audioService.isPaused()) {
									host.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service, only the cache flags and files are reconciled; an item
					// whose file is found is skipped without counting as a change.
					int numItems = host.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem ai = host.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							if (host.cacheService.isDownloaded(uri)) {
								CacheItem ci = host.cacheService.getCacheItem(uri);
								if (ci.cached) {
									boolean cacheFound =
											useCache && host.cacheService != null
													&& ci.fileName != null && ci.fileName.length() > 0
													&& new File(host.cacheService.getCachePath(ci.fileName)).exists();
									if (!cacheFound) {
										host.cacheService.setFlag(uri, false);
									} else
										continue;
									changed = true;
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFound =
											useCache && host.cacheService != null
													&& ci.fileName != null && ci.fileName.length() > 0
													&& new File(
													host.cacheService.getCachePath(ci.fileName)).exists();
									if (cacheFound) {
										host.cacheService.setFlag(uri, true);
									} else {
										host.cacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// The result reports whether any record was changed, so onPostExecute knows whether to
			// redraw.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && host.playlistView != null) {
				RecyclerView.Adapter adapter = host.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
