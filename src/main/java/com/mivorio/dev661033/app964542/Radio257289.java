/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * AudioCacheService bound for cache bookkeeping. onCreate either builds the playlist from resource
 * arrays or asks Radio257289_PlaylistManager to load or expand it; the result comes back as local
 * broadcasts to PlaylistManagerReceiver, which adopts the loaded playlist and syncs it with the
 * service. onStart binds the service and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters them. AudioServiceReceiver keeps the title, time and play/pause buttons
 * in step with the service, but only while the service is playing this activity's playlist.
 * Context-menu actions pass row indices through to ringtone permission flows, cache downloads and
 * a two-dialog track-info fetch.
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
import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev661033.app964542.AudioService.PlaybackState;
import com.mivorio.dev661033.app964542.CacheItem.CacheState;
import com.mivorio.dev661033.app964542.Playlist.AdvanceReason;
import com.mivorio.dev661033.app964542.Playlist.ExpandMode;
import com.mivorio.dev661033.app964542.Playlist.RepeatMode;
import com.mivorio.dev661033.app964542.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener. The fields below are shared between lifecycle callbacks, service
 * connections, broadcast receivers and dialog callbacks, so most of them are read long after they
 * are set.
 */
public class Radio257289 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Keys for saved state. LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go to the activity's own
	 * preferences in savePlaybackState. The rest go into the instance-state Bundle in
	 * onSaveInstanceState and are read back in onCreate.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String STATUS_TEXT = "StatusText";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int SET_RINGTONE_CODE = 50;
	/**
	 * These three codes do several jobs: pendingType values, the ringtoneType argument to
	 * startSetRingtone, and permission request codes. startSetRingtone and
	 * onRequestPermissionsResult map them to RingtoneManager types.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity. It is used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo the first time.
	 */
	int appNameRes = -1;
	/**
	 * pendingType and pendingTrackIndex carry a ringtone request across the asynchronous
	 * permission and settings dialogs. -1 in either field means nothing is pending, and every path
	 * that ends the request resets both.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType sourceMode = PlayerType.STREAM;
	private Toast toastMessage = null;
	private int themeColorValue = 0xDFFFFFFF;
	private int toolbarColor;
	private int accentTextColor = 0xDFFFFFFF;
	/**
	 * audioBinding is set before bindService so that a second onStart before the connection
	 * arrives does not bind again. onStop clears both flags.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean timeVisible = false;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private String statusText;
	/**
	 * Created with the activity, so posted work runs on the thread that built it. Task callbacks
	 * use it to reach dialogs.
	 */
	private final Handler handler = new Handler();
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1. Whichever of onServiceConnected or
	 * refreshList first sees both a playlist and a service consumes it and sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshItem;
	/**
	 * refreshSpinning records that the refresh spinner should run but the menu item did not exist
	 * yet. refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	/**
	 * True only on a fresh launch that did not come from a notification. It asks for track 0 to
	 * start once the service and playlist are both present.
	 */
	private boolean autoPlayPending;
	private CacheLoader pendingLoader;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private Playlist playlist;
	/**
	 * Track-info dialog state. These fields are filled by TrackInfoRunnable, shown by
	 * onPrepareDialog(2), and saved and restored through the Bundle so the dialog survives
	 * recreation.
	 */
	boolean trackInfoShowing;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	/**
	 * volatile because it can be compared from code that runs off the main thread. isNewHtml
	 * treats a stream URI equal to it as already known.
	 */
	volatile String lastBadHtml;
	/**
	 * Connects to AudioService and reconciles its playlist with this activity's playlist. It then
	 * consumes any pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef. The null checks below cover the
			// case where that reference yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			refreshPlaybackUi();

			// On reconnecting to a paused session of this playlist, the elapsed-time view starts
			// blinking, as the Paused broadcast would do.
			if ((audioService != null) && isPlayingThisPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}

			// If the service has no tracks it takes this playlist. If it already holds an
			// equivalent playlist (isSameAs), the activity adopts the service's instance, so both
			// share one cursor and state, and the adapter is pointed at it.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist, so an existing session on this list is never restarted. Example:
				// autoPlayTrack = 2 with the service paused on this same list means no playTrack,
				// but both flags are still cleared.
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioBound = false;
		}
	};
	/**
	 * Binds the cache service, switches it to the shared audio cache file and prefetches this
	 * activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.prefetchCache("Radio257289_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Drops any queued loader, since it cannot be served without the cache service.
			pendingLoader = null;
		}
	};
	/**
	 * Each tick flips the elapsed-time view between visible and invisible, which produces the
	 * paused-state blink. The Stopped, Playing and Preparing states stop it and force the view
	 * visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Refreshes the seek bar and elapsed time, then re-posts itself every 1000 ms only while the
	 * service reports playing. The loop therefore ends on its own after pause or stop, and
	 * refreshPlaybackUi restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentSeekPosition = audioService.getPosition();

					// getPosition returns -1 when no position is available; the time then shows
					// "0:00".
					if (currentSeekPosition != -1) {
						seekBar.setProgress(currentSeekPosition);
						setCurrentTime(TimeFormatter.format(currentSeekPosition));
					} else {
						seekBar.setProgress(currentSeekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentSeekPosition = audioService.getPosition();

					if (currentSeekPosition != -1) {
						setCurrentTime(TimeFormatter.format(currentSeekPosition));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds a share line as "title (album, artist, year) uri", skipping the missing parts, and
	 * wraps it in the listening_to string. Example: title "Song", album "A", no artist, year
	 * "1999" gives "Song (A, 1999)". With no title the URI alone is used, and with neither the
	 * format receives an empty string.
	 */
	private String describeTrack(AudioItem track) {
		String result = "";

		if (track != null) {
			String title = track.title;

			if ((title != null) && (title.length() > 0)) {
				final String album = track.album;
				final String artist = track.artist;
				final String year = track.year;
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", ";
							title += artist;
						}

						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasArtist) {
						title += artist;

						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else {
						if (hasYear) {
							title += year;
						}
					}

					title += ")";
				}

				// A shareable URI is appended after a space.
				if (track.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += track.uri;
				}

				result = title;
			} else {
				String url;

				if (((url = track.uri) != null) && (url.length() > 0)) {
					result = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Returns "radio_event": the lower-cased "Radio" plus a suffix.
	 */
	private static String analyticsEventName() {
		return ("Radio".toLowerCase() + "_event");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts it at the playlist's current index. Pause
	 * and stop just send the matching service actions. Prev and next go through the service only
	 * when it is playing this playlist; otherwise they move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the start index is 0.
				serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				// Moving the local cursor needs a redraw so the highlighted row follows it.
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaybackOrder() == ShuffleMode.SEQUENTIAL) {
				setPlaybackOrder(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaybackOrder(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. A null playlist counts as OFF, so the
			// first tap selects ONE_TRACK.
			switch ((playlist != null) ? playlist.repeatMode : RepeatMode.OFF) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Applies the order to both the activity's playlist and the service's playlist, which may be
	 * different objects. It persists the choice so that getPlaybackOrder and later expansions pick
	 * it up.
	 */
	private void setPlaybackOrder(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// Stored as the enum name so that getPlaybackOrder can turn it back with valueOf.
				// commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The service is told first, and the local playlist and the REPEAT_MODE preference follow.
	 * Menu callers pass null to skip the toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * statusText mirrors the shown title so that it can be saved in the Bundle and compared by the
	 * receivers. The view is looked up lazily because onStop and playTrack clear the cached
	 * reference.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Looked up lazily, like the title view, and a missing view is skipped silently.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	// Choose the color for toolbar items (text, controls, etc.).
	// Pass -1 to take the color from the toolbar theme.
	private void applyToolbarTheme(int themeColor) {
		// When the toolbar theme attribute resolves to 0, themeColorValue keeps its previous
		// value.
		if (themeColor == -1) {
			int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeId));
				themeColorValue = themeColor;
			}
		} else {
			themeColorValue = themeColor;
		}
		
		// The accent color defaults to the main toolbar color unless a toolbar theme supplies one.
		accentTextColor = themeColorValue;
		int accentThemeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (accentThemeId != 0) {
			accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, accentThemeId), themeColorValue);
		}
		
		ImageView playImage = (ImageView)findViewById(R.id.play);
		
		if (playImage != null) {
			// SRC_IN keeps each icon's alpha shape and replaces its pixels with the toolbar color.
			playImage.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
		}

		playImage = (ImageView)findViewById(R.id.pause);

		if (playImage != null) {
			playImage.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		
		if (textView != null) {
			textView.setTextColor(themeColorValue);
		}
		
		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(themeColorValue);
		}

		ImageView imageIcon = (ImageView)findViewById(R.id.stop);

		if (imageIcon != null) {
			imageIcon.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid, not a
	 * live stream, and telephony present for the ringtone type. Only when all pass does
	 * SetRingtoneService get the item, the playlist folder and the type; its outcome arrives as a
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int contextIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(contextIndex)) {
					item = playlist.getItem(contextIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Counts a missing TelephonyManager as having telephony. Otherwise the answer is true unless
	 * the phone type is PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * A single Toast is reused, so rapid toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toastMessage == null) {
				toastMessage = Toast.makeText(Radio257289.this, "", Toast.LENGTH_SHORT);
			}
			
			if (toastMessage != null) {
				toastMessage.setText(text);
				toastMessage.show();
			}
		}
	}

	/**
	 * Null gives false; otherwise the result is true when the URI differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing service counts only when it is playing this playlist. Exactly one of the play
		// and pause buttons is visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
            	playButton.setVisibility(View.GONE);
            } else {
            	playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
            	pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Asks the playlist manager service to load Radio257289_playlist.json, passing maxAge in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent msgIntent = new Intent("com.mivorio.dev661033.app964542.Radio257289.PlaylistManager.action.LOAD", null, Radio257289.this, Radio257289_PlaylistManager.class);
		msgIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257289_playlist.json");
		msgIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(msgIntent);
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
		return getString(R.string.Radio257289_activity_title);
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
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names read from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Sets up the controls and the list, restores saved state, and then either builds the playlist
	 * from resources at once or starts a load through the playlist manager. Theme colors come last
	 * because they need the inflated controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257289_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsStub != null) {
			// Swaps the radio control layout into the stub. NO_ID leaves the inflated root with
			// its own layout id instead of the stub's.
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View viewInflated = musicControlsStub.inflate();

			if (viewInflated == null) {
				musicControlsStub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance and later used as the share fallback name.
        if (appNameRes == -1) {
        	appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean fromNotification = false;
        boolean showingInfo = false;

        // Restores the track-info state and the refresh-spinner flags. An in-flight info request
        // (GETTING_TRACK_INFO) counts as showing info, which affects the playlist load age below.
        if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			trackInfoShowing = showingInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			if (pendingInfoItem != null) {
				showingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_ON_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
        	// Read only on a fresh creation, so recreation after rotation does not replay the
        	// requested track.
        	if (savedInstanceState == null) {
        		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	}
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// If the manager is idle, an expandable playlist is loaded through the manager, while a
		// fixed one is built straight from the resource arrays and shown. If the manager is busy,
		// the flags are recomputed only for a fresh start, and the playlist arrives later through
		// PlaylistManagerReceiver.
		if (!Radio257289_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257289_track_types, R.array.Radio257289_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It becomes 0 when the info dialog
				// is being restored.
				long maxAge = (!showingInfo) ? 24 * 60 * 60 * 1000 : 0;
				startPlaylistLoad(maxAge);
			} else {
				// Non-expandable path: the playlist is assembled synchronously, with shuffle taken
				// from preferences and repeat forced OFF, and its id is this class's name.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio257289/radio_playlist_964542_661033_257289";
				Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Radio257289_track_files, R.array.Radio257289_track_titles,
						R.array.Radio257289_track_descriptions, R.array.Radio257289_track_types);
				tracksExpander.expandMode = ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getPlaybackOrder();
				tracksExpander.repeatMode = RepeatMode.OFF;
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();

				refreshList();
			}
		} else {  // Loading or expanding
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257289_track_types, R.array.Radio257289_track_files);
				refreshNeeded = playlistExpandable;
			}

			// While expanding, the refresh spinner is started, or deferred until the menu exists.
			if (Radio257289_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// The rotation is captured once at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take its color from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	/**
	 * The list position and playback state are saved on every pause, because the activity may not
	 * come back.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Marks that this instance is being carried across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share builds its text from the service's now-playing text and URI when the service has a
	 * track, then from the playlist's current item, and finally from the app name. The shuffle
	 * cases leave itemHandled false, so the item also goes to super and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;

		final int id = item.getItemId();

		switch (id) {
		// This option only ever shows the "no current track" message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			itemHandled = true;
			break;
		// Saves the list position, then re-expands the playlist from resources, which also starts
		// the spinner.
		case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				itemHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				itemHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			}
			break;
		case R.id.share:
			String message = "";

			if ((audioService != null) && audioService.hasTrack()) {
				String label = audioService.getNowPlayingText();
				// The service's no_track placeholder is not worth sharing, so it is skipped.
				if ((label != null) && (label.length() > 0) && !label.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, label);
				}

				AudioItem track = audioService.getCurrentItem();
				if ((track != null) && track.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}

					message += track.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					message = describeTrack(track);
				}
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
			}

			final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			itemHandled = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaybackOrder(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaybackOrder(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			itemHandled = true;
			break;
		}

		if (!itemHandled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Share is pinned as an always-visible action when shareVisible is set. The refresh item is
	 * kept only when refreshNeeded; a spinner requested before the menu existed (refreshSpinning)
	 * is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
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


		// refreshItem is the handle that updateRefreshItem and stopRefreshSpinner use to expand
		// and collapse the spinner action view.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any track-info fetch so that its callback does not post dialog work after
	 * destruction.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The dialog's scroll position is read live only while the info dialog is showing; otherwise
	 * the last stored trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
		}

		savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, trackInfoShowing);

		if (trackInfoShowing && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_ON_ACTION_READY, refreshSpinning);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Collapses the spinner action view and clears the deferred-start flag so a later menu rebuild
	 * will not restart it.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}

	/**
	 * Before API 23 (M) no write-settings grant exists, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * For expandable playlists, status EXPANDED triggers a fresh expansion and SAVED triggers a
	 * load of the file with a one-day maximum age. Any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		boolean needRefresh = playlistExpandable;

		if (needRefresh) {
			AdManager.refresh();
			PlaylistStatus status = Radio257289_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				startPlaylistLoad(maxAge);
			}
		}
	}

	/**
	 * Remembers the request for the asynchronous callbacks. Without storage permission it either
	 * shows an explanation dialog first or requests the permission directly, using ringtoneType as
	 * the request code. With permission it sets the sound at once and clears the pending values.
	 */
	private void startSetRingtone(int ringtoneType, int contextIndex) {
		pendingType = ringtoneType;
		pendingTrackIndex = contextIndex;

		// WRITE_EXTERNAL_STORAGE is needed because setRingtone starts SetRingtoneService with the
		// playlist folder.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation asynchronously
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								//Yes button clicked
								ActivityCompat.requestPermissions(Radio257289.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, buttonListener, cancelListener);
			} else {
				// The request code is the 1, 2 or 3 type, so onRequestPermissionsResult can tell
				// which sound was meant.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
				// Permission ringtoneType callback is onRequestPermissionsResult.
			}
		} else {
			// Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types.
			switch (ringtoneType) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setRingtone(contextIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setRingtone(contextIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setRingtone(contextIndex, RingtoneManager.TYPE_ALARM);
				default:
					break;
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * An empty grantResults array, such as from an interrupted request, counts as denial. The
	 * pending request is cleared after every result, including codes handled by super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {  // permission granted
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Sends the user to the system write-settings screen for this package. The return goes to
	 * onActivityResult with SET_RINGTONE_CODE, where the pending values stored here are picked up.
	 */
	private void showWriteSettingsDialog(int ringtoneType, int contextIndex) {
		pendingType = ringtoneType;
		pendingTrackIndex = contextIndex;
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open directly on this app's
						// entry.
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
						startActivityForResult(intent, SET_RINGTONE_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, buttonListener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
									  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog alert = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)  // Yes button
				.setNegativeButton(android.R.string.cancel, buttonListener)  // No button
				.setOnCancelListener(cancelListener)
				.create();

		alert.show();
	}

	/**
	 * The settings screen's result code is not used; canWriteSettings is checked again instead. On
	 * success startSetRingtone runs, which still has to pass the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SET_RINGTONE_CODE) {
			if (canWriteSettings()) {
				if ((pendingType != -1) && (pendingTrackIndex != -1)) {
					startSetRingtone(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the player type and binds AudioService at most once, guarded by the two flags. It
	 * registers the three local receivers only when their fields are null, so a repeated onStart
	 * without onStop does not register them twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		sourceMode = PodcastPreferences.getPlayerType(this);

		// The START intent carries player type 3, the same value set on the service elsewhere in
		// this class.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257289.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257289.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257289.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * True only when the service exists and its playlist is equivalent (isSameAs) to this
	 * activity's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = (audioService != null) &&
				(playlist != null) && playlist.isSameAs(audioService.getPlaylist());

		return result;
	}

	/**
	 * Does nothing unless the service is playing this playlist. It shows the position and, while
	 * playing, restarts the one-second progress loop after a delay.
	 */
	private void refreshPlaybackUi() {
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is written only when the cached view was cleared, which happens after
				// onStop or playTrack, so a fresher title set by a broadcast is not overwritten.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentSeekPosition = audioService.getPosition();
				setCurrentTime((currentSeekPosition != -1) ? TimeFormatter.format(currentSeekPosition) : "0:00");

				// The delayed post restarts progressUpdater, which then keeps re-posting itself
				// while playing.
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds the service and unregisters the receivers. Cached views are dropped so
	 * that they are looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {  // Playlist is from an expandable list
			if (!Radio257289_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// audioBinding is cleared too, so the next onStart can bind again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * A background of -1 leaves the controls' color unchanged. The text color goes to
	 * applyToolbarTheme, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Starts the refresh spinner if the menu item exists. Otherwise it records refreshSpinning so
	 * that onCreateOptionsMenu starts it later.
	 */
	private void updateRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}

		refreshSpinning = (refreshItem == null);
	}

	/**
	 * Registers a template playlist (path, shuffle from preferences, repeat OFF, class-name id)
	 * with the manager, then sends EXPAND with the resource array ids and the file name. The
	 * result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent msgIntent = new Intent("com.mivorio.dev661033.app964542.Radio257289.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257289_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio257289/radio_playlist_964542_661033_257289";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		// The template must be set before startService, because the manager reads it when it
		// handles the intent.
		Radio257289_PlaylistManager.setCurrentPlaylist(expander.build());
		msgIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257289_track_files);
		msgIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257289_track_titles);
		msgIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257289_track_descriptions);
		msgIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257289_track_types);
		msgIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257289_playlist.json");
		// Asks the manager to write the JSON file itself after expanding, which is why the
		// EXPANDED branch of the receiver does not save.
		msgIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);
		updateRefreshItem();
	}

	/**
	 * Passes the playlist through the manager's static slot and then asks it to write the JSON
	 * file.
	 */
	private void savePlaylist() {
		Intent msgIntent = new Intent("com.mivorio.dev661033.app964542.Radio257289.PlaylistManager.action.SAVE", null, Radio257289.this, Radio257289_PlaylistManager.class);
		msgIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257289_playlist.json");
		Radio257289_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msgIntent);
	}

	/**
	 * Creates the adapter the first time and swaps the playlist afterwards. It scrolls to the
	 * saved LIST_INDEX and then consumes any pending auto-play with the same
	 * stopped-or-paused-elsewhere rule that onServiceConnected uses.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257289));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Reads the list position written by savePlaybackState; 0 is used when nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int firstItem = prefs.getInt(LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Fallback order: stored preference, then the activity's playlist, then the service, then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private ShuffleMode getPlaybackOrder() {
		SharedPreferences prefs = getPrefs();
		String stored = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		ShuffleMode shuffleMode = (stored != null) ? ShuffleMode.valueOf(stored) : null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}

			if (shuffleMode == null) {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * A named preferences file, separate from the activity-private getPreferences file that holds
	 * the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
	 * service is present. It hands the playlist to the service, sends the play intent with the
	 * index, and rebinds when not bound or refreshes the UI when bound.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(itemIndex);
		}

		int currentTrack = itemIndex;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio257289.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", currentTrack);
				startService(intent);
				// Clearing the cached title view lets refreshPlaybackUi write the new track's
				// title.
				trackTitleView = null;

				// Binding again with the same play intent reconnects after onStop, and
				// onServiceConnected then syncs the UI.
				if (!audioBound) {
					audioBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * The menu group id selects the action and the item id carries the row index, so
	 * onContextItemSelected can recover both. The ringtone, notification, alarm and share entries
	 * depend on their allow flags, and ringtone also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int contextIndex) {
		if ((playlist == null) || !playlist.isValidIndex(contextIndex)) {
			return;
		}

		AudioItem contextItem = playlist.getItem(contextIndex);

		if (contextItem != null) {
			menu.setHeaderTitle(contextItem.title);
			final int infoStringResource = R.string.audio_context_menu_track_info;
			// Group 6 opens the track-info flow.
			menu.add(6, contextIndex, 0, infoStringResource);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, contextIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(2, contextIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(3, contextIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, contextIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * An item id of -1 has no row attached and goes to super. Otherwise the group id picks the
	 * action and the id is used as a playlist index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:
			// The write-settings grant is checked first; the storage permission is checked
			// afterwards inside startSetRingtone.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					startSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
				} else {
					showWriteSettingsDialog(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
				}
			}

			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					startSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
				} else {
					showWriteSettingsDialog(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
				}
			}

			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					startSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
				} else {
					showWriteSettingsDialog(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
				}
			}

			break;
		case 4:
			if (shareAllowed) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {
						String message = describeTrack(audioItem);

						// A message with no text falls back to "listening to" plus the app name.
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
						}

						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						int errorMessage = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
				} else {
					int errorMessage = R.string.error_no_playlist;
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
					break;
				}
			}

			break;
		// Stores the item and opens progress dialog 3; onPrepareDialog(3) then starts the actual
		// fetch.
		case 6:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(id);

				if (trackItem != null) {
					trackItem.type.isLiveStream();
					pendingInfoItem = trackItem;
					showDialog(3);
				}
			}

			break;
		// Queues a download that starts playback when it finishes. The play action is wrapped in a
		// PendingIntent together with a nested PendingIntent that reloads the playlist file, so
		// the service can rebuild the playlist even if this activity is gone.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);

				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a new request code from IdGenerator, so one does not
					// match and reuse an earlier PendingIntent for a different track.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String mediaTitle = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, Radio257289.this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
					
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257289_PlaylistManager.getActionPrefix());

					if ((mediaTitle != null) && !mediaTitle.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", mediaTitle);
					}

					Intent loadPlaylistIntent = Radio257289_PlaylistManager.createLoadIntent(this, "Radio257289_playlist.json");
					playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
					PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (playIntentPending != null) {
						// When the cache service is bound the download is enqueued directly;
						// otherwise an explicit DOWNLOAD intent starts the service with the same
						// data.
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.uri, false, true, playIntentPending);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", playIntentPending);
							startService(serviceIntent);
						}
					} else {
						int errorMessage = R.string.error_unable_to_start_audio_service;
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						// Returning early also skips the analytics calls below.
						return true;
					}

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}

			break;
		// The same eligibility rule as group 11 (downloadable and not a live stream) applies, but
		// without auto-play.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);

				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
					} else {
						Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
			}

			break;
		// Cancelling needs the bound cache service; with no binding this does nothing.
		case 13:
			if ((playlist != null) && (cacheService != null)) {
				AudioItem audioItem = playlist.getItem(id);

				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}

			break;
		case 14:
		case 15:
			playTrack(id);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Groups 16 and 17 act only when the row is the current track of the playlist the service
		// is playing.
		case 16:
			if (audioService != null) {
				boolean isCurrentPlaylist = false;

				if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
					isCurrentPlaylist = playlist.isCurrentIndex(id);
				}

				if (isCurrentPlaylist) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			break;
		case 17:
			if (audioService != null) {
				boolean isCurrentPlaylist = false;

				if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
					isCurrentPlaylist = playlist.isCurrentIndex(id);
				}

				if (isCurrentPlaylist) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			break;
		// Resets the stored playback progress for a row to 0. For the current track the service
		// position is reset as well. The list is redrawn only when something was actually reset.
		case 18:
			// Delete file
			if ((audioService != null) && (playlist != null)) {
				boolean isCurrentPlaylist = false;
				boolean deleted = false;

				if (playlist.isSameAs(audioService.getPlaylist())) {
					isCurrentPlaylist = playlist.isCurrentIndex(id);
				}

				if (isCurrentPlaylist) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
					}
					deleted = true;
				} else {
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						deleted = true;
					}
				}

				if (deleted) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			}

			break;
		case 19:
			// Delete file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);

				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCache(audioItem.uri);
					} else {
						Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
						startService(serviceIntent);
					}
				}
			}

			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Dialog 2 shows track info from an inflated view kept in trackInfoView, which onPrepareDialog
	 * and onSaveInstanceState read; closing it clears trackInfoShowing. Dialog 3 is an
	 * indeterminate progress dialog whose cancel also cancels the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog;

		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(Radio257289.this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					trackInfoShowing = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					trackInfoShowing = false;
				}
			})
			.create();
			break;
		case 3:
			progressDialog = new ProgressDialog(Radio257289.this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						// removeDialog discards the managed instance, so the next showDialog(3)
						// builds it again and re-runs onPrepareDialog.
						Radio257289.this.removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);      
		}

		return dialog;
	}

	/**
	 * For dialog 2, fills each info section and hides the heading, separator and text of any empty
	 * section. For dialog 3, starts the metadata task that matches the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Runs only while trackInfoShowing is set and the view exists, so a stale prepare does
			// not fill the dialog.
			if (trackInfoShowing && (trackInfoView != null)) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
						getString(R.string.track_has_no_title));
				}

				View headingView = (View)trackInfoView.findViewById(R.id.artist_heading);
				View lineView = (View)trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = (View)trackInfoView.findViewById(R.id.album_heading);
				lineView = (View)trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = (View)trackInfoView.findViewById(R.id.year_heading);
				lineView = (View)trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = (View)trackInfoView.findViewById(R.id.description_heading);
				lineView = (View)trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll runs after the dialog's layout pass, when the
							// content height is known.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}

			break;
		case 3:
			final AudioItem item = pendingInfoItem;

			if (item != null) {
				// Non-stream items read tags: asset files through an AssetFileDescriptor, other
				// URIs through RemoteMetadataTask. Both report to showTrackInfo.
				if (!item.type.isLiveStream()) {
					pendingInfoItem = item;
					final TrackInfoTaskListener callback = new TrackInfoTaskListener() {
						@Override
						public void onTrackInfo(StreamInfo result) {
							showTrackInfo(item, result);
						}
					};

					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						infoTask = assetTask;

						try {
							String itemUrl = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when one is set.
							// Example: folder "Radio257289" with uri "a.mp3" opens
							// "Radio257289/a.mp3".
							String filePath = ((folder != null) && !"".equals(folder)) ? (folder + "/" + itemUrl) :
									itemUrl;
							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(filePath) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
						infoTask = remoteTask;
						String itemUrl = item.uri;

						remoteTask.execute(new String[]{itemUrl});
					}
				} else {
					// Live streams are queried only when the URI differs from lastBadHtml;
					// otherwise the dialog goes straight to the empty result.
					if (isNewHtml(item.uri)) {
						pendingInfoItem = item;
						final TrackInfoTaskListener callback = new TrackInfoTaskListener() {
							@Override
							public void onTrackInfo(StreamInfo result) {
								showTrackInfo(item, result);
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						String url = item.uri;
						streamTask.execute(new String[]{url});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}

			break;
		}
	}

	/**
	 * Records the first fully visible row (0 when none is), the playlist's playback state name and
	 * its current index in the activity preferences. Nothing is written before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		int firstItem = 0;

		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (pos == RecyclerView.NO_POSITION) {  // No visible items
				pos = 0;
			}

			firstItem = pos;  // Remember the list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt(LIST_INDEX, firstItem);

					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Copies the service's playback position and state into a freshly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				// If the service's playlist does not match the activity's current one, the service
				// is changed only when it already holds the same playlist as the loaded one. In
				// that case its current track is located in the loaded list so the cursor carries
				// over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					int serviceTrackIndex = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if the item at that index is the one
					// actually playing. Otherwise the item is searched for, first by identity and
					// then by URI. Example: the list was reordered, index 4 now holds another
					// track, and the playing track is found at 7.
					if ((serviceTrackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrackItem = audioService.getCurrentItem();

						if (serviceTrackItem != null) {
							serviceTrackIndex = loadedPlaylist.indexOf(serviceTrackItem);

							if (serviceTrackIndex == -1) {
								serviceTrackIndex = loadedPlaylist.indexOfUri(serviceTrackItem.uri);
							}
						} else {
							serviceTrackIndex = -1;
						}
					}

					// An index not found (-1) leaves the loaded playlist's cursor as it was.
					if (loadedPlaylist.isValidIndex(serviceTrackIndex)) {
						loadedPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}

				// Copies the live state so that isPlaying checks on the loaded playlist agree with
				// the service.
				loadedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Runs on the handler thread after a fetch. It closes the progress dialog, builds the title
	 * and stream statistics text, clears the other fields and opens dialog 2.
	 */
	class TrackInfoRunnable implements Runnable {
		final AudioItem item;
		final StreamInfo result;
		final Radio257289 outerInstance;

		TrackInfoRunnable(AudioItem item, StreamInfo result) {
			outerInstance = Radio257289.this;
			this.item = item;
			this.result = result;
		}

		@Override
		public void run() {
			outerInstance.removeDialog(3);

			// StreamInfo.empty() is compared by reference, so only that exact object takes the
			// plain-title branch.
			if ((result != null) && (result != StreamInfo.empty())) {
				String newline = System.getProperty("line.separator");
				// With a current song, the title becomes the item title, a blank line, and then
				// the song title.
				outerInstance.trackInfoTitle = (result.getSongTitle().length() > 0) ? (item.title + newline + newline + result.getSongTitle()) :
					item.title;
				// Five lines of stream details: online or offline (non-zero status means online),
				// current and unique listeners, peak listeners, max listeners, and bitrate.
				outerInstance.trackInfoShoutcast = outerInstance.getString(result.status != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline) + newline +
					outerInstance.getString(R.string.metadata_current_listeners, new Object[]{
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)
					}) + newline + outerInstance.getString(R.string.metadata_peak_listeners, new Object[]{
							Integer.valueOf(result.peakListeners)
					}) + newline + outerInstance.getString(R.string.metadata_max_listeners, new Object[]{
							Integer.valueOf(result.maxListeners)
					}) + newline + outerInstance.getString(R.string.metadata_bitrate, new Object[]{
							Integer.valueOf(result.bitrate)
					});
			} else {
				outerInstance.trackInfoTitle = item.title;
				outerInstance.trackInfoShoutcast = "";
			}

			// Stream lookups fill no tag fields, so these sections are hidden; the description
			// comes from the playlist item.
			outerInstance.trackInfoArtist = "";
			outerInstance.trackInfoAlbum = "";
			outerInstance.trackInfoYear = "";
			outerInstance.trackInfoDescription = item.description;
			outerInstance.trackInfoScrollY = 0;
			outerInstance.trackInfoShowing = true;
			outerInstance.showDialog(2);
			outerInstance.isNewHtml(item.uri);
		}
	};

	/**
	 * Called from the task callbacks. It clears the in-flight state at once and posts the dialog
	 * work to the handler.
	 */
	private void showTrackInfo(AudioItem item, StreamInfo result) {
		infoTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new TrackInfoRunnable(item, result));
		}
	}

	/**
	 * Reconciles the cache service's per-track flags and states with the files on disk and with
	 * what the service is playing. The activity field must be assigned before execute, since
	 * doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257289 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean setStatus = false;
			// The local playlist reference is taken once, so the loop works on one object even if
			// the activity swaps its playlist meanwhile.
			Playlist playlist = activity.playlist;

			if ((playlist != null) && (activity.cacheService != null)) {
				// deleteCached holds CacheSettings.isCacheEnabled() and cancelQueued holds
				// isDownloadEnabled(); they gate the file check and the re-download of queued
				// items.
				boolean deleteCached = CacheSettings.isCacheEnabled();
				boolean cancelQueued = CacheSettings.isDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as
					// nowPlaying for the comparisons below.
					AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int nTracks = playlist.size();

					// The loop checks isCancelled on every track, so onStop's cancel ends it
					// between tracks.
					for (int i = 0; (i < nTracks) && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);

						if (track != null) {
							String url = track.uri;
							boolean isNowPlaying = track.isSameAs(nowPlaying);
							boolean aCache;

							if (activity.cacheService.isDownloaded(url)) {
								CacheItem item = activity.cacheService.getCacheItem(url);
								// A cached flag is cleared when caching is off or the file is
								// gone. A DOWNLOADED entry without the flag gets the flag when the
								// file exists, or is reset to NONE when it does not.
								if (item.cached) {
									aCache = deleteCached && (activity.cacheService != null) &&
											(item.fileName != null) && (item.fileName.length() > 0) && (new File(activity.cacheService.getCachePath
													(item.fileName)).exists());  // Whether file actually exists in cache

									if (!aCache) {
										activity.cacheService.setFlag(url, false);
										setStatus = true;
									}
								} else if (item.state == CacheState.DOWNLOADED) {
									aCache = deleteCached && (activity.cacheService != null) &&
											(item.fileName != null) && (item.fileName.length() > 0) && (new File(activity.cacheService.getCachePath
													(item.fileName)).exists());  // Whether file actually exists in cache

									if (aCache) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheState.NONE);
									}

									setStatus = true;
								}

								CacheState cacheState = item.state;

								// With cancelQueued set, QUEUED downloadable non-stream tracks are
								// downloaded again. Otherwise PLAYING or STREAMING states left on
								// tracks that are not actually playing become STOPPED.
								if (cancelQueued && (cacheState == CacheState.QUEUED)) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.download(track.uri);
									}
								} else {
									if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) &&
											(!isCurrentPlaylist || !isNowPlaying)) {
										activity.cacheService.setStatus(url, CacheState.STOPPED);
										setStatus = true;
									}
								}
							}

							// The track the service is actually playing gets STREAMING or PLAYING
							// to match the service, or PAUSED when paused.
							if (isCurrentPlaylist && isNowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheState.PLAYING);
									}

									setStatus = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheState.PAUSED);
									setStatus = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the on-disk checks run, and no play states
					// are changed.
					int nTracks = playlist.size();

					for (int i = 0; (i < nTracks) && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);

						if (track != null) {
							String url = track.uri;
							boolean aCache;

							if (activity.cacheService.isDownloaded(url)) {
								CacheItem item = activity.cacheService.getCacheItem(url);
								if (item.cached) {
									aCache = deleteCached && (activity.cacheService != null) &&
											(item.fileName != null) && (item.fileName.length() > 0) && (new File(activity.cacheService.getCachePath
													(item.fileName)).exists());  // Whether file actually exists in cache

									if (!aCache) {
										activity.cacheService.setFlag(url, false);
										setStatus = true;
									}
								} else if (item.state == CacheState.DOWNLOADED) {
									aCache = deleteCached && (activity.cacheService != null) &&
											(item.fileName != null) && (item.fileName.length() > 0) && (new File(activity.cacheService.getCachePath
													(item.fileName)).exists());  // Whether file actually exists in cache

									if (aCache) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheState.NONE);
									}

									setStatus = true;
								}
							}
						}
					}
				}
			}

			// true means some entry changed, and onPostExecute redraws the list.
			return new Boolean(setStatus);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean statusChanged = (Boolean) result;

			// A cancelled task does not touch the views.
			if (!isCancelled() && statusChanged && (activity.recyclerView != null)) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Keeps the controls in step with service broadcasts and ignores every broadcast while the
	 * service is playing a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			PlaybackState playerState;

			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				playerState = PlaybackState.valueOf(stateName);

				switch (playerState) {
				// Stopped resets the seek bar and time, stops the blink, and clears the title
				// unless it already shows the no_track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					updatePlayPauseButtons(false);

					if (progressBlinker != null) {
						if (currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					String trackTitle = statusText;

					if ((trackTitle != null) && !trackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;
				// Paused starts the elapsed-time blink.
				case Paused:
					updatePlayPauseButtons(false);

					if (progressBlinker != null) {
						progressBlinker.start();
					}

					break;
				// Playing restarts the progress loop through refreshPlaybackUi and makes the time
				// steady.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);

					if (progressBlinker != null) {
						if (currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					break;
				// Preparing shows the pause button early and the new now-playing text, and resets
				// the position to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					if (progressBlinker != null) {
						if (currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;
				default:
					break;
				}

				// Every state change redraws the rows so their per-track indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. While stopped, a real title already on screen is
				// replaced with an empty one. Example: statusText "Song" and state Stopped give
				// "".
				if ((message == null) || (message.length() == 0)) {
					message = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == PlaybackState.Stopped) {
						String trackTitle = statusText;

						if ((trackTitle != null) && !trackTitle.equals(getString(R.string.no_track))) {
							message = "";
						}
					}
				}

				setTrackTitle(message);
			} else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
	 * repeat OFF and the stored shuffle, sync it with the service and refresh the list. NOT_LOADED
	 * falls back to expanding from resources, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app964542.Radio257289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean changeServicePlaylist = false;

				// Decided before the playlist field is replaced: the service is switched only if
				// it held nothing or the old playlist, so a session on another playlist is not
				// taken over.
				if ((audioService != null) && ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist))) {
					changeServicePlaylist = true;
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio257289_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing must come before refreshList so that the cursor and state it copies
					// from the service show in the rows and are used by auto-play.
					syncServicePlaylist(playlist);

					refreshList();
					// The merged playlist is saved straight back to the JSON file.
					savePlaylist();

					if (changeServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev661033.app964542.Radio257289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app964542.Radio257289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean changeServicePlaylist = false;

				if ((audioService != null) && ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist))) {
					changeServicePlaylist = true;
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio257289_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (changeServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even if the manager returned no playlist.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev661033.app964542.Radio257289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev661033.app964542.Radio257289.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");

				// Only ERROR_EXPANDING needs handling here, to stop the spinner started by
				// expandPlaylist; loading and saving errors change nothing.
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the SetRingtoneService results; neither action updates anything
	 * here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
