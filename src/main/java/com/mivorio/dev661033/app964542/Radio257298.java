/*
 * Runs a radio screen that lists the tracks of one playlist, drives an AudioService for playback,
 * and reflects its state in the play, pause and stop controls, the time text and the track title.
 * The playlist comes from resource arrays, either built directly in onCreate or loaded or expanded
 * by Radio257298_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the playlist field
 * and hand it to the service through syncServicePlaylist. AudioServiceReceiver turns the service's
 * state, position and text broadcasts into UI updates, but only while the service holds this
 * playlist. The playlist field, audioService, and the one-shot autoplay request from the launch
 * intent are shared between onServiceConnected and refreshPlaylistView, and whichever first runs
 * with both a playlist and a service consumes the request. onStart binds and registers the
 * receivers; onStop saves, unbinds and unregisters them.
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
import com.mivorio.dev661033.app964542.Playlist.ExpandMode;
import com.mivorio.dev661033.app964542.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app964542.Playlist.RepeatMode;
import com.mivorio.dev661033.app964542.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the row click and context-menu
 * listener for the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Radio257298 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it for
	 * the fallback text that names the app.
	 */
	int appNameRes = -1;
	/**
	 * Changed only by onToolbarSwatchReady, and only when a real background colour (not -1)
	 * arrives.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; saved and restored across recreation, and compared with
	 * the no_track string to decide whether a stopped state should blank the title.
	 */
	private String statusText;

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable queries it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Pending storage or settings permission request (1 ringtone, 2 notification sound, 3 alarm)
	 * and the playlist index it targets; -1 in both means nothing is pending, and every deny,
	 * cancel or completion path resets them.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestArg = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * The three receivers below are created in onStart only when null and unregistered and nulled
	 * in onStop, so each started period has at most one registration of each.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Kept and reused by showToast so a new message replaces the text of the one already showing
	 * instead of stacking toasts.
	 */
	private Toast toast = null;

	/**
	 * ARGB defaults with alpha 0xdf; applyToolbarColor overwrites both from the theme or the
	 * toolbar swatch.
	 */
	private int textColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;

	/**
	 * serviceBound turns true in onServiceConnected; serviceBindRequested stops onStart from
	 * calling bindService again while a bind is still waiting for its connection. onStop clears
	 * both once the service is bound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * On connect, this either hands this screen's playlist to a service with no or an empty
	 * playlist, or adopts the service's instance when both name the same playlist. A service
	 * holding a different playlist is left alone. Any pending autoplay is then used once, and
	 * starts only when the service is stopped, or paused on another playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// The binder is a ServiceBinder and serviceRef is dereferenced here; the result can be
		// null, which is why every later use checks audioService.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist handoff, so it acts only if the service already holds a
			// playlist that isSameAs this one.
			updatePlaybackUi();
			// Reconnecting to a paused track of this playlist restarts the blinking time text that
			// the Paused broadcast would otherwise have started.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);

					}
				}

				// Example: service Playing on any playlist gives false; Paused on this same
				// playlist gives false, keeping the user's pause; Paused on another playlist gives
				// true; Stopped gives true.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit index from the launch intent wins over the generic pending flag.
				// Both are cleared whether or not playback started, so a later connection or list
				// refresh can't replay them.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the flag drops; audioService keeps its reference until onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoader pendingLoader;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Switches the cache service to its shared cache file first, then prefetches this screen's
		// own cache file.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.prefetchCache("Radio257298_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Set in onCreate from Playlist.isExpandable over the track type and file arrays and kept in
	 * saved state; it gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Builds share text from the track's metadata. Example: title "Song", album "A", artist "B",
	 * year "2001" gives "Song (A, B, 2001)"; with no album it is "Song (B, 2001)"; with only a
	 * year, "Song (2001)". A shareable uri is appended after a space. With no title the uri alone
	 * is used, and with neither the description is empty, which is still passed through the
	 * listening_to format.
	 */
	private String describeTrack(AudioItem track) {
		String description = "";

		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				if (album != null && album.length() > 0) hasAlbum = true;
				if (artist != null && artist.length() > 0) hasArtist = true;
				if (year != null && year.length() > 0) hasYear = true;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						title += year;
					}
					title += ")";
				}

				if (track.hasShareableUri()) {
					if (title.length() > 0) title += " ";
					title += track.uri;
				}

				description = title;
			} else {
				String url = track.uri;
				if (url != null && url.length() > 0) {
					description = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * If storage write is not granted, this asks for it (through a rationale dialog when the
	 * platform says one should be shown) and returns, leaving the request and index stored for
	 * onRequestPermissionsResult. If it is granted, the ringtone work runs at once and the pending
	 * values are cleared.
	 */
	private void applyWithStoragePermission(int request, int index) {
		permissionRequestCode = request;
		permissionRequestArg = index;

		// 0 is PackageManager.PERMISSION_GRANTED, so this branch runs whenever the permission is
		// missing.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case AlertDialog.BUTTON_POSITIVE:
										// The stored request code (1, 2 or 3) is the permission
										// request code, which is what lets
										// onRequestPermissionsResult pick the matching ringtone
										// type.
										ActivityCompat.requestPermissions(Radio257298.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									// The negative button and any other button share this path,
									// dropping the pending request.
									case AlertDialog.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionRequestArg = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								permissionRequestArg = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						request);
			}

			// Returning here keeps permissionRequestArg set, since the permission callback needs
			// it to know which track to use.
			return;
		}

		// request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
		switch (request) {
			default:
				break;
			case 1:
				setTrackAs(index, 1);
				break;
			case 2:
				setTrackAs(index, 2);
				break;
			case 3:
				setTrackAs(index, 4);
				break;
		}
		permissionRequestCode = -1;
		permissionRequestArg = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is younger than
	 * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and NOT_LOADED leads PlaylistManagerReceiver to rebuild it through expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.action.LOAD",
				null, this, Radio257298_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
				"Radio257298_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(intent);
	}

	/**
	 * Contents of the track info dialog; all of them are written to the saved state and read back
	 * in onCreate, so an open dialog reappears with the same text and scroll position after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A url equal to this makes isNewUrl return false, and then onPrepareDialog shows a stream's
	 * info without querying it; read from saved state under the "LastBad7Html" key.
	 */
	volatile String lastBadUrl;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * True on a fresh creation unless launched from a notification; consumed once to start track 0
	 * when the service is free.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a non-configuration instance is retained and reset in onPause.
	 */
	private boolean configChanging;
	/**
	 * Called from a stream info task listener, so the work is posted to uiHandler. Clearing the
	 * task and item first keeps onSaveInstanceState from saving a fetch that has finished and
	 * keeps the progress dialog's cancel from cancelling it.
	 */
	private void fetchTrackInfo(final AudioItem track, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					String separator = System.getProperty("line.separator");

					// StreamInfo.empty() is compared by identity, so the empty value passed by
					// onPrepareDialog skips the listener block and shows just the track title.
					if (info != null && info != StreamInfo.empty()) {
						if (info.getSongTitle().length() > 0) {
							// Example: track title "Station" and song "Artist - Tune" give
							// "Station", two line separators, then "Artist - Tune".
							trackInfoTitle = track.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}

						// Five lines: status online when status is non-zero, current with unique
						// listeners, peak, maximum, and bitrate.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = track.title;
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(track.uri);
				}
			});
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes come from rows without a valid position and are ignored.
		if (index < 0) return;

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's id is the playlist index and its group id picks the action in
	 * onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
	 * share. The ringtone entry also needs a phone type other than NONE, and the flags decide
	 * which of 1 to 4 appear.
	 */
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			int groupId;

			AudioItem track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isNotGsmPhone()) {
				groupId = 1;
				menu.add(groupId, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				groupId = 2;
				menu.add(groupId, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				groupId = 3;
				menu.add(groupId, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				groupId = 4;
				menu.add(groupId, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	// Hands the reloaded playlist to the service, keeping the track the service is on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Called after the receiver has already assigned newPlaylist to the playlist field, so the
		// matches test below compares the service playlist with the new one. A service holding an
		// unrelated playlist is left untouched; otherwise the new playlist is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service playlist's own index is trusted only if it points at the item
					// the service is playing; otherwise the item is looked up in the new playlist
					// by identity, then by uri, and -1 when nothing is playing.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index that does not exist in the new playlist, such as -1, leaves the new
					// playlist's current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service's state so list rows drawn from the new playlist show the
				// real playing or paused status.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist: true when the service has no playlist or holds this one.
				boolean keepPlaying = false;
				if (audioService != null) {
					keepPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				}

				// Loaded playlists always get repeat OFF, while the shuffle mode comes from the
				// stored preference through getPlaylistMode.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio257298_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// The LOADED path writes the playlist back through the manager; the EXPANDED
					// path below does not call savePlaylist.
					savePlaylist();
					// keepPlaying is true only when audioService was non-null, so this dereference
					// has a service.
					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean keepPlaying = false;
				if (audioService != null) {
					keepPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio257298_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					if (keepPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stops the refresh spinner even when no playlist came back.
				hideRefreshProgress();
			} else if ("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf needs the exact enum name in the STATUS extra.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						default:
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only a failed expansion stops the spinner that expandPlaylist started;
						// saving and loading errors change nothing here.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String name;
			PlaybackState state;
			int type;
			int position;

			// Broadcasts about a playlist that isSameAs rejects are dropped, so another screen's
			// playback can't move these controls.
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
				name = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				type = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);

				state = PlaybackState.valueOf(name);
				switch (state) {
					// Stopped resets the seek bar and time to zero, shows the play button, stops
					// the blink with the time left visible, and blanks the title unless it already
					// shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the service's now-playing text and the pause button while
					// the position is reset to 0:00.
					case Preparing:
						if (audioService != null) {
							name = audioService.getNowPlayingText();
							setTrackTitle(name);
						}

						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					case Playing:
						// updatePlaybackUi also schedules progressRunnable, which keeps the time
						// moving while Playing.
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// The time text blinks while paused; the blink is stopped again by any of the
					// other states.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}

				// Rows show per-track play state, so the whole list is redrawn after every state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 and is formatted by TimeFormatter; with no seek
				// bar only the time text moves.
				if (seekBar != null) {
					position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				name = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows no_track. Non-empty text that arrives while the
				// service is Stopped is blanked unless the title already shows no_track, so stale
				// now-playing text doesn't remain after a stop.
				if (name == null || name.length() == 0) {
					name = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							name = "";
						}
					}
				}

				setTrackTitle(name);
			} else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
				name = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
				if (name != null) {
					setTrackTitle(name);
				}
			}
		}
	}

	/**
	 * False for null and for the url remembered in lastBadUrl; any other url counts as new.
	 */
	protected boolean isNewUrl(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which switches on which; the cancel listener covers
		// back and touches outside the dialog.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Set on connection and cleared in onDestroy; a disconnect leaves it in place.
	 */
	private AudioService audioService;

	/**
	 * Stores the request, then on OK opens the system screen for this package's write-settings
	 * access. The answer arrives in onActivityResult under ANDROID_ACTIVITY_WRITE_SETTINGS, which
	 * resumes with applyWithStoragePermission using the stored values.
	 */
	private void requestWriteSettingsPermission(final int request, final int index) {
		permissionRequestCode = request;
		permissionRequestArg = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
								startActivityForResult(intent, ANDROID_ACTIVITY_WRITE_SETTINGS);
								break;
							}
							case AlertDialog.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRequestArg = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionRequestArg = -1;
					}
				});
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Looks the view up once and caches it; onStop does not clear this cache.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * -1 means take the primary colour of the toolbar theme; if the theme attribute is 0,
	 * textColor keeps its previous value. The play, pause and stop images and the title and time
	 * texts are tinted with textColor.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeId));
				textColor = color;
			}
		} else {
			textColor = color;
		}

		iconColor = textColor;

		// The accent colour of the toolbar theme, with textColor as the fallback, goes into
		// iconColor.
		int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeId), textColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(textColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(textColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257298_activity_title);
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
		// Class names come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Requires mounted external storage, refuses live streams, and refuses a ringtone (type 1)
	 * when isNotGsmPhone is false. Otherwise SetRingtoneService gets the item, the playlist folder
	 * and the type (1, 2 or 4). Every refusal is reported with a long toast.
	 */
	private void setTrackAs(int index, int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String errorMessage = "";

			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));

						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						return;
					}

					// isNotGsmPhone is true when the phone type is anything but NONE, so only a
					// device without a phone radio is refused here.
					boolean gsm = isNotGsmPhone();
					if (!gsm && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				} else {
					errorMessage = getString(R.string.error_could_not_get_selected_item);

					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
			} else {
				errorMessage = getString(R.string.error_no_playlist);

				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private TextView trackTitleView;
	/**
	 * statusText is recorded even when the view can't be found, so the saved state still carries
	 * the title.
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
	 * The index must be valid for the adapter, since the item is resolved through it. Nothing is
	 * played until audioService is connected; when it is, the service gets this playlist and a
	 * play action carrying the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
				startService(intent);

				// Forgetting the view makes updatePlaybackUi reload it and pull the new
				// now-playing text, since it sets the title only when this field is null.
				trackTitleView = null;

				// When not yet bound, the play intent itself is used to bind, and
				// onServiceConnected refreshes the UI.
				if (serviceBound) {
					updatePlaybackUi();
				} else {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Accepts only the types 1, 2 and 4 that setTrackAs receives; any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
			case 4:
				typeName = getString(R.string.alarm_sound);
				break;
			case 2:
				typeName = getString(R.string.notification_sound);
				break;
			case 1:
				typeName = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Produces "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist built from the path and modes alone as the manager's current playlist,
	 * then starts EXPAND with the resource array ids so the manager fills it. The result comes
	 * back as PLAYLIST_EXPANDED or ERROR. updateRefreshAction shows the spinner meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio257298_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Radio257298/radio_playlist_964542_661033_257298";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio257298_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257298_track_files);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257298_track_titles);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257298_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257298_track_types);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257298_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshAction();
	}

	/**
	 * Created with the activity on the main thread, so posted runnables update views on that
	 * thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * The first call creates the adapter; later calls rebind it to the current playlist. The list
	 * then scrolls to the listIndex that savePlaybackState stored. Any autoplay request is
	 * consumed under the same rules as in onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257298));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			if (autoPlayTrackIndex >= 0) {
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private MenuItem refreshMenuItem;
	private boolean refreshProgressActive;

	/**
	 * A named preferences file, separate from getPreferences, which holds this activity's list
	 * index and player state.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The mode setPlaylistMode stored under PLAYLIST_MODE, else the playlist's or the service's.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf needs a stored string that is a valid ShuffleMode name.
		Playlist.ShuffleMode result = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return result;
	}

	/**
	 * Sets the mode on the screen's playlist and on the service's (which may be the same object)
	 * and persists it synchronously with commit, so getPlaylistMode returns it at once.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;
			}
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
	 * The service applies the mode through its own setter; it is stored under REPEAT_MODE. Loaded
	 * and expanded playlists still start with OFF.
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Records the first fully visible row, or 0 when none is fully visible (-1), for
	 * refreshPlaylistView to scroll back to, plus the playlist's state name and current index.
	 * playbackState must not be null here.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) {
				firstIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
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
	 * False whenever either side is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSameAs(audioService.getPlaylist());
		}

		return false;
	}

	/**
	 * Below Android M write-settings access needs no grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Also true when no TelephonyManager is available.
	 */
	private boolean isNotGsmPhone() {
		boolean result = true;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int type = telephonyManager.getPhoneType();
			result = type != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * With the refresh item present the action view is expanded to show progress; before the menu
	 * exists the request is remembered and applied in onCreateOptionsMenu.
	 */
	private void updateRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		} else {
			refreshProgressActive = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}

	/**
	 * Acts only when the service holds this playlist. A position of -1 shows 0:00. While playing,
	 * progressRunnable is scheduled one second ahead and keeps rescheduling itself.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * A playing state counts only for this playlist; the play and pause buttons then swap, one
	 * VISIBLE and the other GONE.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing;
		if (isPlaying) {
			isPlaying = isPlayingThisPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * The manager saves the static current playlist, so it is set before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.action.SAVE",
				null, this, Radio257298_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257298_playlist.json");

		Radio257298_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean showingTrackInfo;
	/**
	 * Refreshes position every 1000 ms while the service reports playing and stops rescheduling
	 * once it doesn't; with no seek bar it posts on the time view instead.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					// The -1 "no position" value goes straight to the seek bar while the text
					// reads 0:00.
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				int position;

				position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	private SeekBar seekBar;
	private TextView timeCurrentView;

	private View trackInfoView;
	protected RecyclerView recyclerView;
	private boolean needRefreshAction;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	/**
	 * Each tick flips blinkVisible after applying it, so the time text alternates between visible
	 * and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Ringtone, notification and alarm entries are off by default, so onCreateItemContextMenu adds
	 * them only if these flags are set; share is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int ANDROID_ACTIVITY_WRITE_SETTINGS = 50;
	/**
	 * Rotation of the default display captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Launch-intent "AutoPlayTrack" index, read only on a fresh creation; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * On return from the write-settings screen, a granted permission resumes the stored request
	 * with both values set; a refusal clears them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			default:
				break;
			case ANDROID_ACTIVITY_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionRequestArg != -1) {
						applyWithStoragePermission(permissionRequestCode, permissionRequestArg);
					}
				} else {
					permissionRequestCode = -1;
					permissionRequestArg = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View v) {
		if (v == null) return;

		switch(v.getId()) {
			// Play hands this playlist to the service and plays its current index, or 0 when there
			// is no playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// When the service is on this playlist the step goes through the service; otherwise
			// only the local cursor moves and the list is redrawn.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE, showing a toast with the new state.
				ShuffleMode playlistMode = getPlaylistMode();
				if (playlistMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// A missing playlist or repeat mode counts as OFF; the button cycles OFF to
				// ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
				break;
		}
	}

	/**
	 * The item id carries the playlist index and -1 marks items that aren't this screen's; the
	 * group id selects the action, and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem track;
		Intent intent;
		switch (item.getGroupId()) {
			case 6:
				if (playlist != null) {
					track = playlist.getItem(index);
					if (track != null) {
						track.type.isLiveStream();
						trackInfoItem = track;
						// Showing the progress dialog runs onPrepareDialog, which starts the fetch
						// for trackInfoItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1:
				if (ringtoneEnabled) {
					// Write-settings access is settled first, then storage; either route ends in
					// setTrackAs with the matching type.
					if (canWriteSettings()) {
						applyWithStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						applyWithStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						applyWithStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						track = playlist.getItem(index);
						if (track != null) {
							// An empty description falls back to listening_to with the app name.
							String msg = describeTrack(track);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
							startActivity(intent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Builds a PendingIntent that plays this index in this playlist and carries a second
			// PendingIntent that reloads the playlist file, then hands it with the uri to the
			// cache service to download and start playback when done.
			case 11:
				if (playlist != null) {
					track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.next(),
						// so the play and load intents are kept apart instead of being matched as
						// one.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;

						Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
								Radio257298_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
						}

						Intent loadIntent = Radio257298_PlaylistManager.createLoadIntent(this, "Radio257298_playlist.json");
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// If the play PendingIntent can't be created, the download is not started
						// and a toast reports it.
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent with the extras.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(track.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri);
						} else {
							intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; nothing happens otherwise.
			case 13:
				if (playlist != null && audioCacheService != null) {
					track = playlist.getItem(index);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row that is the current track of the playlist the
			// service holds.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// On the service's current track both the service position and the cached progress go
			// back to 0; on any other row only the cached progress, and only with the cache
			// service bound. The list is redrawn when anything changed.
			case 18:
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
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file directly or through a DELETE intent when the cache service
			// isn't bound.
			case 19:
				if (playlist != null) {
					track = playlist.getItem(index);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(track.uri);
						} else {
							intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
							startService(intent);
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
	 * Reconciles cache entries of each playlist track with the files on disk and the service's
	 * playback state in the background, returning whether rows need redrawing; onPostExecute
	 * redraws unless cancelled. Everything is read through the activity field, which must be set
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257298 activity;

		protected final Object doInBackground(Object[] result) {
			boolean needRefresh = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				int index;
				int count = 1;
				String fromUri;
				AudioItem track;
				AudioItem currentTrack;
				boolean isCurrent;
				CacheItem item;
				CacheState state;
				boolean isSamePlaylist;
				// With caching disabled, exists is false for every track, so cached flags are
				// cleared and DOWNLOADED entries go back to NONE.
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isDownloadEnabled();

				if (activity.audioService != null) {
					isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (isSamePlaylist) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						// An empty item when the service holds another playlist, so no track of
						// this one is treated as current.
						currentTrack = AudioItem.empty();
					}

					count = activity.playlist.size();
					// The loop checks isCancelled on each step so onStop's cancel ends it early.
					for (index = 0; index < count && !isCancelled(); ++index) {
						track = activity.playlist.getItem(index);
						if (track != null) {
							fromUri = track.uri;
							isCurrent = track.isSameAs(currentTrack);

							if (activity.audioCacheService.isDownloaded(fromUri)) {
								item = activity.audioCacheService.getCacheItem(fromUri);

								// A cached entry whose file is gone loses its flag.
								if (item.cached) {
									boolean exists = (keepCache && activity.audioCacheService != null &&
											item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(item.fileName)).exists());
									if (!exists) {
										activity.audioCacheService.setFlag(fromUri, false);
										needRefresh = true;
									}
								} else if (item.state == CacheState.DOWNLOADED) {
									boolean exists = (keepCache && activity.audioCacheService != null &&
											item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(item.fileName)).exists());
									if (exists) {
										activity.audioCacheService.setFlag(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
									}
									needRefresh = true;
								}

								state = item.state;
								// Queued entries start downloading when auto download is on and
								// the track is downloadable and not live.
								if (autoDownload && state == CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!isSamePlaylist || !isCurrent) {
										activity.audioCacheService.setStatus(fromUri, CacheState.STOPPED);
										needRefresh = true;
									}
								}
							}

							// The current track's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isSamePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
									activity.audioCacheService.setStatus(fromUri, state);
									needRefresh = true;
								} else if (activity.audioService.isPaused()) {
									state = CacheState.PAUSED;
									activity.audioCacheService.setStatus(fromUri, state);
									needRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; no playback status is changed.
					count = activity.playlist.size();
					for (index = 0; index < count && !isCancelled(); ++index) {
						track = activity.playlist.getItem(index);
						if (track != null) {
							fromUri = track.uri;
							if (activity.audioCacheService.isDownloaded(fromUri)) {
								item = activity.audioCacheService.getCacheItem(fromUri);

								if (item.cached) {
									boolean exists = (keepCache && activity.audioCacheService != null &&
											item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(item.fileName)).exists());
									if (exists) {
									} else {
										activity.audioCacheService.setFlag(fromUri, false);
										needRefresh = true;
									}
								} else if (item.state == CacheState.DOWNLOADED) {
									boolean exists = (keepCache && activity.audioCacheService != null &&
											item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(item.fileName)).exists());
									if (exists) {
										activity.audioCacheService.setFlag(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
									}
									needRefresh = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(needRefresh);
		}

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object v) {
			Boolean needRefresh = (Boolean) v;

			if (!isCancelled() && needRefresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Inflates the controls, sets up the list, restores dialog and refresh state, reads the
	 * autoplay request, then gets the playlist: waiting when the manager is busy, loading from
	 * file when expandable, or building it directly from resources otherwise.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257298_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with its own id instead of the stub's.
			stub.setInflatedId(View.NO_ID);
			View inflatedControls = stub.inflate();
			if (inflatedControls == null) {
				stub.setVisibility(View.GONE);
			}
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

		// The layout must contain this RecyclerView; it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		// True when a track info dialog was showing or a fetch was in flight; it forces an
		// immediate playlist reload below.
		boolean pendingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfo = showingTrackInfo;

			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				pendingTrackInfo = true;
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

			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is armed only on a fresh start and disarmed when opened from a notification.
		autoPlayPending = (savedInstanceState == null);
		if (fromNotification) {
			autoPlayPending = false;
		}

		// While the manager is busy no new load starts; its broadcast will deliver the playlist,
		// and the spinner is shown if it is expanding.
		if (Radio257298_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257298_track_types, R.array.Radio257298_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio257298_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257298_track_types, R.array.Radio257298_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 86400000 ms is 24 × 60 × 60 × 1000, so a saved playlist up to a day old is
				// reused; 0 forces a reload.
				long maxAgeMillis = 86400000;
				if (showingTrackInfo || pendingTrackInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylistIfStale(maxAgeMillis);
			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Radio257298/radio_playlist_964542_661033_257298";
				expander = expander.withResources(this,
						R.array.Radio257298_track_files, R.array.Radio257298_track_titles,
						R.array.Radio257298_track_descriptions, R.array.Radio257298_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.id = getClass().getName();

				// The directly built playlist is shown at once; no manager broadcast is involved.
				playlist = expander.build();

				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take its colours from the toolbar theme.
		applyToolbarColor(-1);
	}

	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The inflated view is kept in trackInfoView for onPrepareDialog to fill; OK and
			// cancel clear showingTrackInfo so a recreation won't reopen the dialog.
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling while a fetch runs stops the task and forgets the item so its result
				// isn't shown.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is enabled the share action is always shown in the toolbar with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onToolbarSwatchReady(int background, int text) {
		if (background != -1) {
			toolbarColor = background;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(text);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			// Shuffle choices leave result false, so super also receives the item.
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				result = true;
				break;
			case R.id.share:
				String msg = "";
				// Prefers the service's now-playing text unless it is the no_track text, and
				// appends a shareable uri; without a service track it describes the playlist's
				// current item, and if all that is empty it falls back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, trackTitle);
					}

					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.hasShareableUri()) {
						if (msg.length() > 0) {
							msg += " ";
						}

						msg += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();

					msg = describeTrack(track);
				}

				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);

				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			default:
				result = false;
		}

		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Fills the track info dialog from the fields, hiding each heading, divider and text whose
	 * value is empty. For the progress dialog it starts the metadata fetch whose callback later
	 * shows the info dialog.
	 */
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView titleView;
		View trackHeading;
		View trackLine;
		TextView trackText;
		View descriptionHeading;
		View descriptionLine;
		TextView descriptionText;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Skipped when the dialog isn't meant to be open or its view hasn't been created.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}

					titleView.setText(title);
				}

				trackHeading = trackInfoView.findViewById(R.id.artist_heading);
				trackLine = trackInfoView.findViewById(R.id.artist_line);
				trackText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackHeading != null) {
						trackHeading.setVisibility(View.VISIBLE);
					}
					if (trackLine != null) {
						trackLine.setVisibility(View.VISIBLE);
					}
					if (trackText != null) {
						trackText.setText(trackInfoArtist);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackHeading != null) {
						trackHeading.setVisibility(View.GONE);
					}
					if (trackLine != null) {
						trackLine.setVisibility(View.GONE);
					}
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				trackHeading = trackInfoView.findViewById(R.id.album_heading);
				trackLine = trackInfoView.findViewById(R.id.album_line);
				trackText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackHeading != null) {
						trackHeading.setVisibility(View.VISIBLE);
					}
					if (trackLine != null) {
						trackLine.setVisibility(View.VISIBLE);
					}
					if (trackText != null) {
						trackText.setText(trackInfoAlbum);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackHeading != null) {
						trackHeading.setVisibility(View.GONE);
					}
					if (trackLine != null) {
						trackLine.setVisibility(View.GONE);
					}
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				trackHeading = trackInfoView.findViewById(R.id.year_heading);
				trackLine = trackInfoView.findViewById(R.id.year_line);
				trackText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackHeading != null) {
						trackHeading.setVisibility(View.VISIBLE);
					}
					if (trackLine != null) {
						trackLine.setVisibility(View.VISIBLE);
					}
					if (trackText != null) {
						trackText.setText(trackInfoYear);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackHeading != null) {
						trackHeading.setVisibility(View.GONE);
					}
					if (trackLine != null) {
						trackLine.setVisibility(View.GONE);
					}
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				trackHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackLine = trackInfoView.findViewById(R.id.shoutcast_line);
				trackText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackHeading != null) {
						trackHeading.setVisibility(View.VISIBLE);
					}
					if (trackLine != null) {
						trackLine.setVisibility(View.VISIBLE);
					}
					if (trackText != null) {
						trackText.setText(trackInfoShoutcast);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackHeading != null) {
						trackHeading.setVisibility(View.GONE);
					}
					if (trackLine != null) {
						trackLine.setVisibility(View.GONE);
					}
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll waits for layout, so the restored
							// trackInfoScrollY applies to the measured text.
							scrollView.post(new Runnable() {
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
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem track = trackInfoItem;
				if (track != null) {
					// Live streams are queried with StreamInfoTask unless the url is the
					// remembered bad one, which shows the info at once from the empty StreamInfo.
					if (track.type.isLiveStream()) {
						if (isNewUrl(track.uri)) {
							trackInfoItem = track;
							StreamInfoTask task = new StreamInfoTask(new TrackInfoTaskListener() {
								public void onTrackInfo(StreamInfo result) {
									fetchTrackInfo(track, result);
								}
							});
							trackInfoTask = task;

							task.execute(track.uri);
						} else {
							fetchTrackInfo(track, StreamInfo.empty());
						}
					} else {
						trackInfoItem = track;
						// Runs on the task's callback and posts to the UI thread; a null result
						// shows the track title with every other field empty.
						TrackInfoCallback listener = new TrackInfoCallback() {
							public void onTrackInfo(final TrackInfo info) {
								trackInfoTask = null;
								trackInfoItem = null;

								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											if (info != null) {
												trackInfoTitle = info.title;
												if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
													trackInfoTitle = track.title;
												}

												trackInfoShoutcast = "";
												trackInfoArtist = info.artist;
												trackInfoAlbum = info.album;
												trackInfoYear = info.year;
												// The description always comes from the track, not
												// from the fetched metadata.
												trackInfoDescription = track.description;
												if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
													trackInfoDescription = track.description;
												}
											} else {
												trackInfoTitle = track.title;
												trackInfoShoutcast = "";
												trackInfoArtist = "";
												trackInfoAlbum = "";
												trackInfoYear = "";
												trackInfoDescription = "";
											}

											trackInfoScrollY = 0;
											showingTrackInfo = true;

											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if (track.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;

							try {
								String assetName = track.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and uri "a.mp3" open the asset
								// "music/a.mp3"; a null or empty folder uses the uri alone.
								if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}

								AssetFileDescriptor fd = getAssets().openFd(assetName);

								task.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;

								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											String title = track.title;
											String shoutcast = "";
											String artist = "";
											String album = "";
											String year = "";
											String description = track.description;

											trackInfoTitle = title;
											trackInfoShoutcast = shoutcast;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoDescription = description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;

											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						} else {
							// Tracks that are neither live nor assets are read remotely from their
							// uri.
							RemoteMetadataTask task = new RemoteMetadataTask(listener);
							trackInfoTask = task;

							task.execute(track.uri);
						}
					}
				} else {
					// No item to fetch, so the progress dialog is just removed.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 match those sent by applyWithStoragePermission and map to types 1,
	 * 2 and 4; the track comes from the stored permissionRequestArg. The pending values are
	 * cleared in every case, granted or not.
	 */
	public void onRequestPermissionsResult(
			int request, String[] permissions, int[] grantResults) {
		switch (request) {
			case 1:
				// If user granted permission
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(permissionRequestArg, 1);
				}
				break;
			case 2:
				// If user granted permission
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(permissionRequestArg, 2);
				}
				break;
			case 3:
				// If user granted permission
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(permissionRequestArg, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(request, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionRequestArg = -1;
	}

	/**
	 * For expandable playlists, a manager last in the EXPANDED state is expanded again, and a
	 * SAVED one is reloaded if older than a day.
	 */
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio257298_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000;
				loadPlaylistIfStale(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	public Object onRetainCustomNonConfigurationInstance() {
		Object result = null;

		// Marks a configuration change in progress; onPause clears it again.
		configChanging = true;

		result = super.onRetainCustomNonConfigurationInstance();

		return result;
	}

	protected void onDestroy() {
		// A running metadata task is cancelled so its callback doesn't show a dialog for a
		// destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A fetch in flight is saved, so onCreate restarts it and reloads the playlist
		// immediately.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog shows and its scroll view exists.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	protected void onStart() {
		super.onStart();

		// Refreshed on every start.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds with a START action and player type 3 unless a bind is already done or waiting.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257298.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls in line with a service that was already connected.
		updatePlaybackUi();
	}

	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Radio257298_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		// Dropping the cached views makes the next updatePlaybackUi look them up again and reload
		// the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

	}

	protected void onPause() {
		super.onPause();

		// Stores the list position and player state that refreshPlaylistView and a later launch
		// read back.
		savePlaybackState();

		configChanging = false;
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		// audio_main must supply the views looked up above, including the recycler and the
		// music_controls stub.
		setContentView(R.layout.audio_main);
	}

}
