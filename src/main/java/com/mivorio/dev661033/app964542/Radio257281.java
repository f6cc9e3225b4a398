/*
 * Shows a fixed radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService. In onStart it binds the service and registers three local
 * broadcast receivers, and onStop undoes all of them; the service connection then hands the
 * playlist over and may auto-play. The playlist is either built in memory from resource arrays or
 * loaded and expanded by Radio257281_PlaylistManager, which returns it through a static hand-off
 * that the playlist receiver picks up. Row context menus lead to sharing, to the track info
 * dialogs (progress dialog 3, then dialog 2) and to a permission chain that ends in
 * SetRingtoneService.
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

import java.io.File;
import java.io.IOException;

public class Radio257281
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
	 * passing this activity and the fixed key "material".
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Holds the last palette background colour from onToolbarSwatchReady; the -1 "no colour" value
	 * is never stored here.
	 */
	private int toolbarColor;
	/**
	 * Mirrors whatever setTrackTitle last showed, even when the title view was missing. It is
	 * saved as "StatusText" and shown again in onCreate, and the Stopped and now-playing handlers
	 * compare it with the no_track string.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Both cache fields are set only through cacheServiceConnection. When audioCacheService is
	 * null, the context menu actions fall back to startService intents aimed at AudioCacheService,
	 * or they do nothing.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * The trackInfo* fields fill dialog 2. onSaveInstanceState writes all of them so the open
	 * dialog can be rebuilt after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched. Non-null means dialog 3 is up or its task is running,
	 * and onCreate then loads the playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri by isNewErrorPage to decide whether a live stream's info is
	 * fetched again; it survives recreation under the "LastBad7Html" key.
	 */
	volatile String lastErrorHtml;
	/**
	 * True when the playlist has to go through Radio257281_PlaylistManager rather than being built
	 * in memory; it controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. The first auto-play
	 * attempt clears it, so later binds or reloads do not restart playback.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
	 * share fallbacks use it.
	 */
	int appNameRes = -1;
	private MenuItem refreshMenuItem;
	/**
	 * progressPending records a refresh spinner that was asked for before the menu existed.
	 * refreshNeeded keeps the refresh item in the options menu and is set only for playlists that
	 * can expand.
	 */
	private boolean progressPending, refreshNeeded;
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheLoader cacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Both fields are -1 when no sound request is waiting. They carry the chosen sound group (1 to
	 * 3) and row index across the write-settings screen and the storage permission prompt.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences; the intents and service calls below pass the
	 * literal 3 instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private int themeColor = -536870913, themeTextColor = -536870913;

	/**
	 * audioServiceBound becomes true only in onServiceConnected. bindRequested covers the gap
	 * between bindService and that callback, and onStop clears both after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	/**
	 * Nothing in this class sets these three flags to true, so onCreateItemContextMenu adds no
	 * ringtone, notification or alarm entries (groups 1 to 3).
	 */
	private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false;
	private boolean shareEnabled = true, shareMenuEnabled = true;

	/**
	 * Flipped on each blinker tick, so the elapsed-time label switches between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int initialRotation = -1;
	/**
	 * Row index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
	 * state; -1 means none. It is used at most once, then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs once the bind started in onStart or playTrack succeeds. It refreshes the now-playing
	 * views, hands over or adopts the playlist, and then makes at most one auto-play attempt.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName cn, IBinder binder) {
			// The binder is cast to ServiceBinder and its service reference dereferenced; because
			// that reference can yield null, the steps below test audioService before use.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			audioServiceBound = true;

			updateNowPlayingUi();
			if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist playlist2 = audioService.getPlaylist();
				// When the service holds no playlist, or an empty one, it is given this screen's
				// playlist with auto-play turned off.
				if ((playlist2 == null) || (playlist2.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(playlist2)) {
					playlist = playlist2;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist2);
					}
				}
				// An explicit track wins over autoPlayOnStart. Playback starts only when the
				// service is stopped, or is paused on another playlist, so a track paused in this
				// playlist is left alone; both triggers are cleared afterwards.
				if (autoPlayTrack >= 0) {
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThisPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThisPlaylist()))) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its reference, and the other methods still
		// check it for null before use.
		public final void onServiceDisconnected(ComponentName cn) {
			audioServiceBound = false;
		}
	};

	/**
	 * Points the cache service at "audio_cache.dat" first and then prefetches
	 * "Radio257281_cache.dat", in that order. onServiceDisconnected also drops cacheRequest.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName cn, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.prefetchCache("Radio257281_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName cn) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Each tick shows or hides currentTimeView according to blinkVisible, then flips the flag.
	 * startBlinking and stopBlinking drive it, and stopBlinking leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				int vis;
				if (blinkVisible) {
					vis = View.VISIBLE;
				}
				else {
					vis = View.INVISIBLE;
				}
				currentTimeView.setVisibility(vis);
				blinkVisible = (!blinkVisible);
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms for as long as the service reports playing, and stops on
	 * the first tick that finds it not playing. A position of -1 shows "0:00", and that -1 is also
	 * passed to the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int ms = audioService.getPosition();

				if (ms != -1) {
					seekBar.setProgress(ms);
					setCurrentTime(TimeFormatter.format(ms));
				}
				else {
					seekBar.setProgress(ms);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
				return;
			}

			// No seek bar: only the time label is updated, and the next tick is posted on
			// currentTimeView, which setCurrentTime has just looked up.
			int ms = audioService.getPosition();

			if (ms != -1) {
				setCurrentTime(TimeFormatter.format(ms));
			}
			else {
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257281_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Delegates to the shared ParentChecker with this activity and the "material" key.
	 */
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Builds the share text for one item. With a title, artist, album and year are added in
	 * brackets, joined by ", " and leaving out empty parts, and a shareable uri is appended after
	 * a space. Example: title "Song", artist "A", no album, year "1999", no shareable uri gives
	 * "Song (A, 1999)". Without a title the uri alone is used. The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				title = item.title;
				boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
				boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
				boolean hasYear = ((item.year != null) && (item.year.length() > 0));
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					title = title + " (";
					if (hasArtist) {
						title = title + item.artist;
						if (hasAlbum) {
							title = title + ", " + item.album;
						}
						if (hasYear) {
							title = title + ", " + item.year;
						}
					}
					else if (hasAlbum) {
						title = title + item.album;
						if (hasYear) {
							title = title + ", " + item.year;
						}
					}
					else if (hasYear) {
						title = title + item.year;
					}
					title = title + ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
				title = item.uri;
			}
		}
		return getString(R.string.listening_to, new Object[] { title });
	}

	/**
	 * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. The
	 * permission is checked again instead of trusting resultCode; on success the waiting choice
	 * continues to the storage check, otherwise it is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int vId = v.getId();
		// Play hands the playlist to the service and asks it to start at the playlist's current
		// index. With no playlist it sends index 0.
		if (vId == R.id.play) {
			if (audioService == null) {
				return;
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			startService(intent);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (vId == R.id.pause) {
			if (audioService == null) {
				return;
			}
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (vId == R.id.stop) {
			if (audioService == null) {
				return;
			}
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (vId == R.id.prev) {
			// Previous and next go to the service only when it is playing this playlist. Otherwise
			// they move just the local cursor and redraw the rows, and with no playlist they show
			// a toast.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (vId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (vId == R.id.indicator_shuffle) {
			// Shuffle switches between its two states, and setShuffleMode also stores the choice.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (vId == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing
			// playlist or repeat mode counts as OFF.
			switch ((playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
		}
	}

	/**
	 * Context menu items carry the playlist row index as the item id and the action as the group
	 * id, as added in onCreateItemContextMenu. An id of -1 goes straight to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		Intent intent;
		switch (groupId) {
			// For groups 1 to 3 the write-settings permission is checked first;
			// setSoundWithPermission then checks storage. The group number is the pending type
			// that later maps to sound types 1, 2 and 4.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;
			// Shares the row's text from buildNowPlayingText, or a "listening to" line with the
			// app name if that text is empty. A missing item or playlist shows a toast and starts
			// nothing.
			case 4:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							String message = buildNowPlayingText(item2);

							if (message.length() == 0) {
								message = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, appNameRes) });
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
					return true;
				}
				break;
			default:
				switch (groupId) {
					// Resets a track's saved position. When the row is the service's current
					// track, the service position and the cache progress are both reset. Otherwise
					// only the cache progress is reset, and only while the cache service is bound.
					// Rows are redrawn only when something changed.
					case 18:
						if ((audioService != null) && (playlist != null)) {
							boolean changedState = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
							if (changedState) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPosition();
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(index), 0);
								}
							}
							else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
								changedState = true;
							}
							if (changedState) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								return true;
							}
						}
						break;
					// Deletes the cached copy directly when the cache service is bound, otherwise
					// through a DELETE intent to AudioCacheService.
					case 19:
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(index);
							if (item2 != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCache(item2.uri);
								}
								else {
									intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item2.uri);
									startService(intent);
								}
								return true;
							}
						}
						break;
					// Only remembers the row and opens progress dialog 3; onPrepareDialog starts
					// the actual fetch.
					case 6:
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(index);
							if (item2 != null) {
								item2.type.isLiveStream();
								pendingTrackInfoItem = item2;
								showDialog(3);
							}
						}
						return true;
					// Queues a download of a non-live downloadable track whose completion should
					// start playback. The PendingIntent wraps an AudioService PLAY intent carrying
					// the row index, the playlist id and a second PendingIntent that reloads the
					// playlist file. Each uses a fresh IdGenerator request code, so Android keeps
					// them as distinct PendingIntents rather than reusing an earlier one.
					case 11:
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(index);
							if ((item2 != null) && (item2.isDownloadable()) && (!item2.type.isLiveStream())) {
								int id = IdGenerator.next();
								Playlist cachedPlaylist = playlist;
								String title = item2.title;
								Intent cacheResultIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
								cacheResultIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
								cacheResultIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
								if (cachedPlaylist != null) {
									cacheResultIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", cachedPlaylist.id);
								}
								cacheResultIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257281_PlaylistManager.getPackagePrefix());
								if ((title != null) && (!title.isEmpty())) {
									cacheResultIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
								}
								Intent loadIntent = Radio257281_PlaylistManager.createLoadIntent(this, "Radio257281_playlist.json");
								cacheResultIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pi = PendingIntent.getService(this, id, cacheResultIntent, 0);
								if (pi != null) {
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(item2.uri, false, true, pi);
									}
									else {
										intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item2.uri);
										intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pi);
										startService(intent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
								return true;
							}
						}
						break;
					// Downloads without auto-play, directly or through a DOWNLOAD intent whose
					// AUTOPLAY extra is false.
					case 12:
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(index);
							if ((item2 != null) && (item2.isDownloadable()) && (!item2.type.isLiveStream())) {
								if (audioCacheService != null) {
									audioCacheService.download(item2.uri);
								}
								else {
									intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item2.uri);
									intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
									startService(intent);
								}
								return true;
							}
						}
						break;
					// Cancelling needs the bound cache service; without it the case ends up
					// returning true at the end of the method.
					case 13:
						if ((playlist != null) && (audioCacheService != null)) {
							AudioItem item2 = playlist.getItem(index);
							if (item2 != null) {
								audioCacheService.cancelDownload(item2.uri);
								return true;
							}
						}
						break;
					// Plays the chosen row; after break the method still returns true.
					case 14:
					case 15:
						playTrack(index);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					// Pause and stop act only when the chosen row is the service's current track
					// in the same playlist; otherwise nothing is sent.
					case 16:
						if ((audioService != null) && (playlist != null)) {
							boolean changedState = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
							if (changedState) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
								return true;
							}
						}
						break;
					case 17:
						if ((audioService != null) && (playlist != null)) {
							boolean changedState = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
							if (changedState) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
								return true;
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
		}
		return true;
	}

	/**
	 * Builds the controls and list, restores saved state, reads launch extras, and then gets the
	 * playlist either directly or through the playlist manager. The restore must run before the
	 * playlist step, because the restored flags decide the load's max age and whether refresh is
	 * offered.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257281_activity_title);

		boolean fromNotification = false;
		// Replaces the music_controls stub with the radio_controls layout; NO_ID keeps the
		// inflated view's own id. The stub is hidden if inflation returns null.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		recyclerView = ((RecyclerView)findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}
		boolean translated;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
			// Becomes true when an info fetch was in flight or an info dialog was open before
			// recreation; that forces the playlist load below to use a max age of 0.
			translated = (pendingTrackInfoItem != null) || (showingTrackInfo);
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			translated = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play on start is allowed only for a fresh launch that did not come from a
		// notification.
		autoPlayOnStart = ((savedInstanceState == null) && (fromNotification == false));
		// When the manager is not already loading, an expandable playlist is requested from it,
		// while a plain one is built here from the resource arrays and shown at once.
		if (!Radio257281_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257281_track_types, R.array.Radio257281_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist file up to one day old
				// is accepted; 0 is passed while restoring track info.
				long maxAgeMillisecs = ((showingTrackInfo) || (translated)) ? 0L : 24L * 60L * 60L * 1000L;
				loadPlaylist(maxAgeMillisecs);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio257281/radio_playlist_964542_661033_257281";
				Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Radio257281_track_files, R.array.Radio257281_track_titles, R.array.Radio257281_track_descriptions, R.array.Radio257281_track_types);
				resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.id = getClass().getName();
				playlist = resources.build();
				updatePlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257281_track_types, R.array.Radio257281_track_files);
				if (playlistExpandable) {
					refreshNeeded = true;
				}
			}
			if (Radio257281_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adFrame);

		// The window service's default display gives the rotation at creation, stored in
		// initialRotation.
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}
	/**
	 * A paletteColor of -1 means "take the primary colour of the toolbar theme"; any other value
	 * is used as is. themeTextColor is derived as the theme's accent colour, but the play, pause
	 * and stop tints and the title and time text use themeColor.
	 */
	private void applyToolbarTheme(int paletteColor) {
		if (paletteColor == -1) {
			int resId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context theme = ThemeUtils.loadTheme(this, resId);
				paletteColor = ThemeUtils.getPrimaryColor(theme);
				themeColor = paletteColor;
			}
		}
		else {
			themeColor = paletteColor;
		}
		themeTextColor = themeColor;

		int resId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context theme = ThemeUtils.loadTheme(this, resId);
			themeTextColor = ThemeUtils.getAccentColor(theme, themeColor);
		}

		ImageView iv;

		iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv;

		tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}

		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo when closed by OK or cancelled. Dialog
	 * 3 is the indeterminate progress shown while info is fetched.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running task and forgets the
						// item; removeDialog drops the cached dialog so the next showDialog(3)
						// creates it again.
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
		return super.onCreateDialog(id);
	}

	/**
	 * The refresh item is kept only when refreshNeeded is true. A spinner requested earlier
	 * (progressPending) is started now that the item exists; without refreshNeeded the item is
	 * removed and refreshMenuItem is cleared.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adFrame = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adFrame);
	}

	/**
	 * Cancels any info fetch so its callback does not post work for a destroyed activity, and
	 * drops the service reference.
	 */
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items that set handled to false are then offered to the superclass. That includes both
	 * shuffle items, even after they have changed the mode.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				// Prefers the service's now-playing text, unless it is empty or equals no_track,
				// plus the current item's shareable uri. Without a track it uses the playlist's
				// current item, and with nothing else it falls back to a line naming the app.
				String shareText = "";

				if ((audioService != null) && (audioService.hasTrack())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false)) {
						shareText = getString(R.string.listening_to, new Object[] { title });
					}
					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && (item2.hasShareableUri())) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + item2.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem item2 = playlist.getCurrentItem();
					shareText = buildNowPlayingText(item2);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, appNameRes) });
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Saves the list position before asking the manager to expand the playlist again.
			case R.id.refresh:
				savePlaybackState();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				handled = false;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the scroll and playback position each time the screen loses focus.
	 */
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo* fields, and each section (artist, album, year,
	 * status, description) shows its heading, divider and text only when its value is non-empty.
	 * Dialog 3 starts the fetch for pendingTrackInfoItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		String title;
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					tv.setText(title);
				}
				tv = null;
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out the new
						// text; an immediate scroll would happen before the height is known.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if ((id == 3) &&
				(pendingTrackInfoItem != null)) {
			// Live streams are queried with StreamInfoTask only when isNewErrorPage accepts their
			// uri; otherwise the dialog opens at once with empty stream info. Other items read
			// metadata from an asset descriptor or a remote uri.
			final AudioItem item = pendingTrackInfoItem;
			if (item.type.isLiveStream()) {
				if (isNewErrorPage(item.uri)) {
					pendingTrackInfoItem = item;
					TrackInfoTaskListener callback = new TrackInfoTaskListener() {
						public void onTrackInfo(StreamInfo streamInfo) {
							showTrackInfo(item, streamInfo);
						}
					};
					trackInfoTask = new StreamInfoTask(callback);
					trackInfoTask.execute(new String[] { item.uri });
				}
				else {
					showTrackInfo(item, StreamInfo.empty());
				}
			}
			else {
				pendingTrackInfoItem = item;
				TrackInfoTaskListener callback = new TrackInfoTaskListener() {
					public void onTrackInfo(StreamInfo streamInfo) {
						showTrackInfo(item, streamInfo);
					}
				};
				if (item.isAsset()) {
					trackInfoTask = new AssetMetadataTask(callback);
					try {
						String url = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// A non-empty playlist folder is prefixed to the asset path: folder
						// "radio" and uri "a.mp3" give "radio/a.mp3".
						if ((folder != null) && (!"".equals(folder))) {
							url = folder + "/" + url;
						}
						AssetFileDescriptor afd = getAssets().openFd(url);
						trackInfoTask.execute(new AssetFileDescriptor[] { afd });
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								public final void run() {
									removeDialog(3);
								}
							});
						}
					}
				}
				else {
					trackInfoTask = new RemoteMetadataTask(callback);
					trackInfoTask.execute(new String[] { item.uri });
				}
			}
		}
		else if ((id == 3) &&
				(handler != null)) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
				}
			});
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending type set in setSoundWithPermission: 1 sets a ringtone, 2 a
	 * notification sound, and 3 maps to sound type 4, the alarm. Pending state is cleared whatever
	 * the outcome.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When the activity returns from stopped, an expandable playlist is brought up to date from
	 * the manager's stored status: EXPANDED expands again, SAVED reloads a file up to one day old.
	 */
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257281_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state, the refresh flags and the status text for onCreate to
	 * restore.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is open; otherwise no key is
		// written and onCreate reads the default 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service once per start. bindRequested keeps a second bind from being
	 * issued while the first is still pending.
	 */
	protected void onStart() {
		super.onStart();

		// Reads the player type each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);
		if ((!audioServiceBound) && (!bindRequested)) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so every start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls at once, in case the service is still bound from a bind that has
		// already completed.
		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds and unregisters everything registered in onStart, and drops cached views so they are
	 * looked up again.
	 */
	protected void onStop() {
		super.onStop();

		if ((playlistExpandable) && (!Radio257281_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulling trackTitleView matters: updateNowPlayingUi sets the title only when this field
		// is null, so the next update after a restart refreshes it.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * A background of -1 leaves the controls' background unchanged; the foreground colour is
	 * passed on as applyToolbarTheme's palette colour.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(foregroundColor);
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Returns false for null and for a value equal to lastErrorHtml; any other value counts as
	 * new.
	 */
	private boolean isNewErrorPage(String html) {
		return (html != null) && (!html.equals(lastErrorHtml));
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the file at the cache
	 * service's path for it exists.
	 */
	private boolean cacheFileExists(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(audioCacheService.getCachePath(path)).exists());
	}

	/**
	 * The manager answers by broadcast: PLAYLIST_LOADED when a file no older than maxAgeMillisecs
	 * was read, PLAYLIST_NOT_LOADED otherwise, which then triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.action.LOAD", null, this, Radio257281_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257281_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}
	/**
	 * Stores a freshly built skeleton playlist through setLastPlaylist before starting the
	 * service, and passes the four resource array ids, the target file and SAVE_AFTER_EXPANDING.
	 * The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257281_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio257281/radio_playlist_964542_661033_257281";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio257281_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257281_track_files);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257281_track_titles);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257281_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257281_track_types);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257281_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}
	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1), with the
	 * playlist's state and current track, to this activity's own preferences; updatePlaylistView
	 * reads listIndex back.
	 */
	private void savePlaybackState() {
		int position;
		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", position);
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
	 * The playlist goes to the manager through the static setLastPlaylist, so that call has to
	 * come before startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.action.SAVE", null, this, Radio257281_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257281_playlist.json");
		Radio257281_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it sets
	 * progressPending, and onCreateOptionsMenu starts the spinner once the menu is built.
	 */
	private void startRefreshProgress() {
		boolean normal;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			normal = false;
		}
		else {
			normal = true;
		}
		progressPending = normal;
	}
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved row. An explicit auto-play track takes precedence over autoPlayOnStart, and the method
	 * returns early when neither applies.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257281));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int i = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			autoPlayOnStart = false;
		}
	}
	/**
	 * Gives a newly loaded playlist to the service. If the service's playlist neither matches the
	 * old playlist nor is the same as the new one, the method returns without changing the
	 * service. If it matches the old one, the service's current index is left to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// keep the track the service is on selected in the new playlist
					int index = current.getCurrentIndex();
					// When the service's own cursor is -1 or does not point at the item it
					// actually plays, the item is looked up in the new playlist, first as an item
					// and then by uri; an index that stays invalid leaves the new playlist's
					// cursor alone.
					if ((index == -1) || (!AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * Both buttons share actionListener, which branches on the button code; a back press or
	 * outside tap goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Records the pending request, then makes sure external storage may be written. The rationale
	 * dialog or the system prompt uses the type as request code, and onRequestPermissionsResult
	 * finishes the work; with permission already granted it sets the sound at once.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		// This branch runs when storage access is missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio257281.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), actionListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
		}
		else {
			// Pending types 1, 2 and 3 map to sound types 1, 2 and 4; getSoundTypeName accepts
			// only these three codes.
			switch (type) {
				case 1:
					setTrackAsSound(index, 1);
					break;
				case 2:
					setTrackAsSound(index, 2);
					break;
				case 3:
					setTrackAsSound(index, 4);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Records the pending request and asks the user to open the system write-settings screen for
	 * this package; its result comes back to onActivityResult as request 50.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), actionListener, cancelListener);
	}
	/**
	 * Acts only while the service plays this playlist. The title is read from the service only
	 * when trackTitleView is null, and the one-second updater is started while playing.
	 */
	private void updateNowPlayingUi() {
		if (audioService == null) {
			return;
		}
		if (isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int ms = audioService.getPosition();

				String text;
				if (ms != -1) {
					text = TimeFormatter.format(ms);
				}
				else {
					text = "0:00";
				}
				setCurrentTime(text);
				if ((audioService.isPlaying()) &&
						(currentTimeView != null)) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	/**
	 * The pause button shows only while the service is playing this playlist; in every other case
	 * the play button shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean changed = (isPlaying) && (isPlayingThisPlaylist()) ? true : false;
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (changed) {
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
			if (changed) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Needs currentTimeView as well, so the label can be left visible after blinking stops.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	/**
	 * Looks the seek bar up again when onStop has cleared it, then moves it and the time label
	 * back to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = ((SeekBar)findViewById(R.id.seekbar));
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	/**
	 * A shared preferences file separate from getPreferences, used for the stored shuffle and
	 * repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Lower-cases "Radio" and appends "_event", so the result is "radio_event".
	 */
	private String getAnalyticsEventName() {
		String session = "Radio";
		String event = session.toLowerCase() + "_event";
		return event;
	}
	/**
	 * A stored mode name takes precedence, converted with valueOf. Without one it falls back to
	 * the playlist's mode, then to the service's mode, then to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences preferences = getPrefs();
		String stored = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode playlistMode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which may be a
	 * different object, and persists it, so later loads pick it up through getPlaylistMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
		}
		Playlist playlistToModify = null;
		if (audioService != null) {
			playlistToModify = audioService.getPlaylist();
		}
		if (playlistToModify != null) {
			playlistToModify.shuffleMode = shuffle;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffle.name());
				edit.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	/**
	 * The service is updated through its own setter, the local playlist directly, and the choice
	 * is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeat.name());
				edit.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	/**
	 * Requires mounted external storage, a valid row and a track that is not a live stream. When
	 * isNotGsmPhone returns false (a phone type of NONE), type 1 is refused with a toast.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setTrackAsSound(int index, int type) {
		boolean mounted = "mounted".equals(Environment.getExternalStorageState());
		if (mounted) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						int toastId = R.string.unable_to_set_live_stream;
						Toast.makeText(this, getString(toastId, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
					}
					else {
						int toastStringId = 0;

						boolean wifi = !isNotGsmPhone();
						if (wifi) {
							if (type == 1) {
								toastStringId = R.string.unable_to_set_ringtone_on_wifi;
							}
						}
						if (toastStringId != 0) {
							Toast.makeText(this, toastStringId, Toast.LENGTH_LONG).show();
						}
						else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

							setRingtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			int toastId = R.string.unable_to_set_no_external_storage;
			String soundTypeName = getSoundTypeName(type);
			Toast.makeText(this, getString(toastId, new Object[] { soundTypeName }), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Reuses one Toast so quick toggles replace the visible text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	/**
	 * 1 is ringtone, 2 notification and 4 alarm; any other code throws, whatever the order of the
	 * case labels.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
			case 1:
				stringId = R.string.ringtone;
				break;
			case 2:
				stringId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			case 4:
				stringId = R.string.alarm_sound;
		}
		return getString(stringId);
	}
	/**
	 * True when there is no TelephonyManager or when the phone type is anything but
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNotGsmPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService("phone");
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	/**
	 * The runtime write-settings permission exists from API 23 on; older versions are treated as
	 * always allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * Clears the fetch state and posts the rest to the handler, created together with the
	 * activity, so removing dialog 3 and showing dialog 2 run on that thread. With real metadata
	 * the title gets the song after a blank line, and the status block lists online state, current
	 * and unique listeners, peak, maximum and bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);

					String statusText;
					// StreamInfo.empty() is compared by reference, so only that instance counts as
					// "no metadata"; artist, album and year are always blanked here.
					if ((metadata != null) && (metadata != StreamInfo.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						String lineTerminator = lineSeparator + lineSeparator;
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineTerminator + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// Any non-zero status is reported as online.
						statusText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

						statusText = statusText + lineSeparator;
						statusText = statusText + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) });
						statusText = statusText + lineSeparator;
						statusText = statusText + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) });
						statusText = statusText + lineSeparator;
						statusText = statusText + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) });
						statusText = statusText + lineSeparator;
						statusText = statusText + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) });
					}
					else {
						trackInfoTitle = item.title;
						statusText = "";
					}
					trackInfoShoutcast = statusText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorPage(item.uri);
				}
			});
		}
	}

	/**
	 * Moves the local cursor, then acts only if the adapter has an item at that index and the
	 * service is known. Nulling trackTitleView makes the next update fetch the new title. If the
	 * service is not bound, the PLAY intent also binds it, so the connection callback refreshes
	 * the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if ((item != null) &&
				(audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the row index as its item id and the action number as its group, which
	 * onContextItemSelected decodes. The ringtone entry also needs isNotGsmPhone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist == null) || (!playlist.isValidIndex(index))) {
			return;
		}
		AudioItem item = playlist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if ((ringtoneEnabled) && (isNotGsmPhone())) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Brings cache records in line with the files on disk and with the service's playback state,
	 * off the main thread; onPostExecute redraws the list only if something changed and the task
	 * was not cancelled.
	 */
	final class CacheSyncTask
			extends AsyncTask
	{
		Radio257281 activity;

		protected final void onCancelled()
		{
		}

		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if ((playlist != null) && (activity.audioCacheService != null))
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isDownloadEnabled();

				// With the service known, each row's cache flags are checked and the row's playing
				// status is recorded too; without it, only the flags and files are reconciled.
				if (activity.audioService != null)
				{
					boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current;
					if (currentPlaylist) {
						current = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, a placeholder item stands in
						// for the current one; the playback branches below also need
						// currentPlaylist.
						current = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (activity.audioCacheService.isDownloaded(url))
							{
								CacheItem status = activity.audioCacheService.getCacheItem(url);
								if (status.cached)
								{
									// A record marked cached loses the flag when caching is off or
									// its file is gone.
									if (!(cacheEnabled && activity.cacheFileExists(status.fileName)))
									{
										activity.audioCacheService.setFlag(url, false);
										changed = true;
									}
								}
								else if (status.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.cacheFileExists(status.fileName)) {
										activity.audioCacheService.setFlag(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = status.state;
								// Queued entries are started only while downloads are enabled and
								// the track can be downloaded and is not live. A PLAYING or
								// STREAMING mark left on any track other than the current one
								// becomes STOPPED.
								if ((queueEnabled) && (state == CacheItem.CacheState.QUEUED))
								{
									if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!currentPlaylist) || (!isCurrent)))
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if ((currentPlaylist) && (isCurrent))
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.isDownloaded(url))
							{
								CacheItem status = activity.audioCacheService.getCacheItem(url);
								if (status.cached)
								{
									if (cacheEnabled && activity.cacheFileExists(status.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(url, false);
								}
								else
								{
									if (status.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cacheFileExists(status.fileName)) {
										activity.audioCacheService.setFlag(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this screen's playlist, so updates about
	 * another playlist never touch these controls.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");

				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);

				// The state arrives as a PlaybackState constant name; an unknown name makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state)
				{
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop clears the title, unless it already shows the no_track text.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
				}
				// Each state change redraws every row so the row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. Otherwise, while the service is stopped and the
				// current title is not no_track, the title is blanked instead of showing the new
				// text.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {}
			else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {}
		}
	}

	/**
	 * Takes results from Radio257281_PlaylistManager: loaded and expanded playlists are picked up
	 * through getLastPlaylist, a missing file starts an expansion, and errors stop the spinner
	 * where needed.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares with the old playlist: true
				// when the service has no playlist or holds one equivalent to it.
				boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist lastPlaylist = Radio257281_PlaylistManager.getLastPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					// A loaded playlist is saved again right away; the expanded case below relies
					// on the SAVE_AFTER_EXPANDING extra instead.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist lastPlaylist = Radio257281_PlaylistManager.getLastPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev661033.app964542.Radio257281.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status names a PlaylistStatus constant; only ERROR_EXPANDING ends the
				// refresh spinner, and load and save errors are ignored.
				String statusText = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}
}
