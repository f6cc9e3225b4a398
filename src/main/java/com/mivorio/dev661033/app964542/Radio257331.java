/*
 * Drives a radio playlist screen that lists stations in a RecyclerView and plays them through a
 * bound AudioService, with AudioCacheService bound for cached audio. The playlist is built from
 * resource arrays, or loaded, expanded and saved by Radio257331_PlaylistManager, which reports
 * back through local broadcasts. onStart binds the playback service and registers the broadcast
 * receivers, and onStop saves, unbinds and unregisters them. onServiceConnected reconciles the
 * activity's playlist with the service's and runs any pending auto-play. Long-pressing a row
 * offers track info, which is fetched in a background task and shown in a dialog, plus
 * set-as-ringtone/notification/alarm behind a permission flow, and share.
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

/**
 * Acts as the click listener for the player buttons and as the row click and row context-menu
 * listener for PlaylistAdapter, so all user input on the list and the control panel is handled
 * here.
 */
public class Radio257331 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * These three type codes serve both as pendingPermissionType values and as request codes for
	 * ActivityCompat.requestPermissions, so onRequestPermissionsResult can switch on them
	 * directly.
	 */
	private static final int RUNTIME_PERMISSION_TYPE_RINGTONE = 1;
	private static final int RUNTIME_PERMISSION_TYPE_NOTIFICATION = 2;
	private static final int RUNTIME_PERMISSION_TYPE_ALARM = 3;
	/**
	 * Request code for the system "modify system settings" screen; onActivityResult matches it to
	 * resume the pending set-sound operation.
	 */
	public static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is not found; it is saved
	 * across recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;
	
	/**
	 * The activity's playlist; onServiceConnected may replace it with the service's own instance
	 * when both describe the same list, so later index changes are seen by both.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it
	 * for null because the bind completes asynchronously.
	 */
	private AudioService audioService;
	/**
	 * serviceBound and serviceStarting together keep onStart from binding twice while a bind is
	 * still in flight; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;
	
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	// Radio Player Panel
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Track index to start once both the playlist and the service are ready; -1 means none. Read
	 * from the launch intent only on a fresh start and consumed by onServiceConnected or
	 * refreshList, whichever gets there first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is started once playlist and service are ready; set on a fresh start that
	 * did not come from a notification.
	 */
	private boolean autoPlayPending;

	/**
	 * playlistExpandable selects the manager-driven load/expand path; needRefresh decides whether
	 * the refresh menu item is kept; refreshPending remembers a refresh animation requested before
	 * the menu existed.
	 */
	private boolean playlistExpandable;
	private boolean needRefresh;
	private MenuItem refreshItem;
	private boolean refreshPending;

	/**
	 * Created on the thread that constructs the activity; used to post dialog changes from
	 * metadata callbacks.
	 */
	private final Handler handler = new Handler();

	private CacheSyncTask cacheTask;
	private CacheLoader cacheLoader;

	/**
	 * The trackInfo* fields hold the dialog's content; fillTrackInfo sets them,
	 * onSaveInstanceState/onCreate carry them across recreation, and onPrepareDialog copies them
	 * into trackInfoView.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; it is saved as a parcelable so a recreated activity
	 * resumes the fetch when the progress dialog is prepared again.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * URI whose remote metadata query last failed; isNewUrl uses it to skip querying that same URI
	 * again.
	 */
	volatile String lastBadUrl;

	/**
	 * True from the moment the info dialog is shown until its OK button or cancel clears it;
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means not yet resolved; onCreate looks it up once through AppInfo.
	 */
	int appNameRes = -1;
	/**
	 * Type and track of a set-sound request waiting on a permission; both are -1 when nothing is
	 * pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerMode = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Default ARGB text colour, replaced by applyThemeColors once the toolbar theme or swatch is
	 * known.
	 */
	private int textColor = 0xdfffffff;
	private int toolbarColor;
	private int toolbarTint = 0xdfffffff;

	/**
	 * Gate the ringtone, notification and alarm entries in the row context menu and their handling
	 * in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Next visibility the blink tick will apply to the time view; flipped on every tick.
	 */
	private boolean blinkVisible = false;
	private int displayRotation = -1;
	
	/**
	 * Connection for AudioService; its callbacks run after bindService in onStart or playTrack.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef; the result can be null, which the
			// checks below allow for.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			// Brings the title, time and play/pause buttons in line with the service as soon as it
			// is reachable.
			updatePlaybackUi();

			// A service already paused on this playlist gets the blinking time display, as the
			// Paused broadcast would give it.
			if (audioService != null && isServicePlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is handed this activity's playlist
				// without starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					// When the service already holds the same list, the activity adopts the
					// service's instance and pushes it into the adapter, so the current index and
					// playback state shown come from the service.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Recomputed after the possible swap above, so it reflects the playlist now held
				// on each side.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					// By Java precedence this reads isStopped() || (isPaused() && !samePlaylist):
					// auto-play starts from a stopped service or one paused on another list, but
					// never interrupts a service that is playing, or paused on this list.
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrack(autoPlayTrack);
					}
					// The request is consumed even when playback was not started, so a later
					// reconnect does not replay it.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService; on connect it selects the shared cache file and then asks
	 * for this screen's own cache data file to be prefetched.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.prefetchCache("Radio257331_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Blinks the current-time view while playback is paused: each tick applies blinkVisible and
	 * then flips it. The STATE_CHANGED handler starts it on Paused and stops it, forcing the view
	 * visible, on Preparing, Playing and Stopped.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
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
	 * Polls the service's position once a second to update the seek bar and time text. It reposts
	 * itself only while the service reports isPlaying, so a pause or stop ends the loop without an
	 * explicit cancel.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// -1 from getPosition means no position is known; the time text then shows
					// 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. A titled item becomes the title followed by the
	 * non-empty year, artist and album in parentheses, comma-separated, then the URI when it is
	 * shareable; for example title "Jazz FM", year empty, artist "Host", album "Live" gives "Jazz
	 * FM (Host, Live)". An untitled item falls back to its URI alone. The result always passes
	 * through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String temp;
		temp = "";
		if (item != null) {
			temp = item.title;
			if (temp != null && temp.length() > 0) {
				// The local named author holds item.year, so year is the first field inside the
				// parentheses.
				String author = item.year;
				String artist = item.artist;
				String album = item.album;
				boolean hasAuthor = (author != null && author.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				if (hasAuthor || hasArtist || hasAlbum) {
					temp += " (";
					if (hasAuthor) {
						temp += author;
						if (hasArtist) {
							temp += ", " + artist;
						}
						if (hasAlbum) {
							temp += ", " + album;
						}
					}
					else if (hasArtist) {
						temp += artist;
						if (hasAlbum) {
							temp += ", " + album;
						}
					}
					else if (hasAlbum) {
						temp += album;
					}
					temp += ")";
				}
				if (item.hasShareableUri()) {
					if (temp.length() > 0) {
						temp += " ";
					}
					temp += item.uri;
				}
			}
			else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					temp = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, temp);
	}

	/**
	 * Runs a set-sound request once storage write permission is available. It records the type and
	 * track first, because the permission callbacks only see those fields. If the permission is
	 * missing, a rationale dialog or a direct request follows, and the request code is the type,
	 * which onRequestPermissionsResult maps back to a ringtone kind. If it is already granted, the
	 * sound is set immediately and the pending fields are cleared.
	 */
	private void requestStorageAndSetSound(final int type, final int trackIndex)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The same listener receives both buttons; only OK proceeds, and
								// Cancel or any other button drops the pending request.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio257331.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						}, new Dialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Radio257331.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			switch (type) {
				case RUNTIME_PERMISSION_TYPE_RINGTONE:
					setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case RUNTIME_PERMISSION_TYPE_NOTIFICATION:
					setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RUNTIME_PERMISSION_TYPE_ALARM:
					setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON; maxAge is in
	 * milliseconds, and callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257331.PlaylistManager.action.LOAD",
				null, this, Radio257331_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257331_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called by the metadata listeners and the asset-open error path when a fetch ends. It clears
	 * infoTask and pendingItem at once, so the progress dialog's cancel handler and
	 * onSaveInstanceState stop treating a fetch as running. The dialog swap is posted through
	 * handler so it runs on the handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo metadata)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					// A fresh dialog starts scrolled to the top; only a restored dialog reuses the
					// saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and the service's playlist, which may be
	 * the same object, then persists it by enum name under PLAYLIST_MODE, which getPlaylistMode
	 * reads back with valueOf.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		SharedPreferences.Editor editor;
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
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Applies the repeat mode through the service and to the local playlist, persists it by enum
	 * name under REPEAT_MODE, and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		SharedPreferences.Editor editor;
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Fills the track info dialog fields from the item and its stream metadata
	private void fillTrackInfo(AudioItem item, StreamInfo metadata)
	{
		String temp;
		// Compared by identity with the StreamInfo.empty() instance, which the failure paths pass;
		// anything else counts as real stream data.
		if (metadata != null && metadata != StreamInfo.empty()) {
			String crlf = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// With stream data the title gains a blank line and the current song; for example
				// item "City Radio" and song "Tune" give "City Radio", two line separators, then
				// "Tune".
				trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// A non-zero status is shown as online, zero as offline; the remaining lines list
			// listener counts and bitrate, one per line.
			temp = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
			temp += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf;
			temp += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf;
			temp += getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf;
			temp += getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			temp = "";
		}
		trackInfoShoutcast = temp;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those three
		// rows for every item shown through this path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows an OK/Cancel dialog with one listener for both buttons; callers tell them apart by the
	 * which argument, and onCancel covers dismissal by back or outside touch.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel)
	{
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(Radio257331.this);
		android.support.v7.app.AlertDialog dialog;
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * The pause button is shown, and play hidden, only when playing is true and the service holds
	 * this activity's playlist; otherwise play is shown. Both views are looked up lazily and
	 * cached in fields.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPauseButton = false;

		if (playing && isServicePlayingPlaylist()) {
			showPauseButton = true;
		}

		// Show/hide play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Show/hide pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a missing cache service or an empty name; otherwise the name is turned into a path
	 * by the cache service and the file's existence is checked on disk.
	 */
	private boolean cacheFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * True for any non-null URL except the one that last failed a metadata query; null gives
	 * false.
	 */
	private boolean isNewUrl(String url)
	{
		boolean result = false;
		if (url != null) {
			if (!url.equals(lastBadUrl)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Explains the need and, on OK, opens the system "modify system settings" screen for this
	 * package. When the user returns, onActivityResult checks canWriteSettings and continues with
	 * requestStorageAndSetSound using the type and track stored here.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent;
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
						startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new Dialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	// Hands the new playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// A null service only skips the hand-over. A service with no playlist yet receives the new
		// one directly, skipping position recovery.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's playlist matches the activity's current one, the current
				// index is left as is and only the playback state is copied. Otherwise the service
				// is left alone unless it holds a list that isSameAs the new one.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int pos = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it points at the item being played. If
					// not, the played item is searched in the new list first as an object, then by
					// URI; for example an item at index 4 in the old list but index 2 after a
					// reload resolves to 2.
					if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							pos = newPlaylist.indexOf(currentItem);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							pos = -1;
						}
					}
					// A position that was not found (-1) is not applied, so the new list keeps its
					// own current index.
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// Copies the service's playback state onto the new list before it replaces the
				// service's playlist, so the adapter can show the right state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast object, so a rapid series of messages replaces the text on screen instead
	 * of queueing several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio257331.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int textColor)
	{
		// -1 means no colour was supplied: the primary colour of the toolbar theme is used, and if
		// no theme is set, the previous textColor stays.
		if (textColor == -1) {
			int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeId));
				this.textColor = textColor;
			}
		}
		else {
			this.textColor = textColor;
		}
		this.toolbarTint = this.textColor;
		int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// The accent colour of the toolbar theme becomes the tint, with the text colour passed
			// as its fallback; without a theme the tint equals the text colour.
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeId), this.textColor);
		}

		ImageView playBtn = (ImageView) findViewById(R.id.play);
		if (playBtn != null) {
			playBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
		if (pauseBtn != null) {
			pauseBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.textColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(this.textColor);
		}

		ImageView stopBtn = (ImageView) findViewById(R.id.stop);
		if (stopBtn != null) {
			stopBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that the track exists, that it is not a
	 * live stream, and, for ringtones only, that the device has telephony, showing a toast for the
	 * first check that fails. If all pass, SetRingtoneService receives the item, the playlist
	 * folder and the ringtone type, and replies through the SetRingtoneService broadcasts.
	 */
	private void setAudioAs(int trackIndex, int ringtoneType)
	{
		String extState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			boolean valid = playlist.isValidIndex(trackIndex);
			if (valid) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else {
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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

	/**
	 * Looks the time view up lazily and silently does nothing when the layout lacks it.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Sets the playlist's current index, then plays only when the adapter has an item at that
	 * position and the service is known; otherwise only the index changes. The play action goes
	 * through startService with TRACK_INDEX, so playback does not depend on the binding.
	 */
	private void playTrack(int position)
	{
		AudioItem item;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent bindIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			bindIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
			startService(bindIntent);

			// Dropping the cached title view makes updatePlaybackUi look it up again and set the
			// now-playing text, since that method only writes the title when the field is null.
			trackTitleView = null;
			
			if (serviceBound) {
				updatePlaybackUi();
			}
			else {
				// When not yet bound, the same intent is used to bind, and onServiceConnected
				// refreshes the UI.
				serviceStarting = true;
				bindService(bindIntent,
						playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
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
	 * Yields the lowercased type name "radio" followed by "_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a fresh playlist description, with shuffle mode from preferences and repeat off, and
	 * publishes it through the manager's static current playlist. It then starts the EXPAND action
	 * with the resource array ids, asking for the result to be saved as well. The refresh
	 * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent;
		intent = new Intent("com.mivorio.dev661033.app964542.Radio257331.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio257331_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.path = "Radio257331/radio_playlist_964542_661033_257331";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio257331_PlaylistManager.setCurrentPlaylist(
				expander.build());

		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257331_track_files);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257331_track_titles);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257331_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257331_track_types);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257331_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and only swaps the playlist afterwards. It then
	 * restores the scroll position saved by savePlaybackState and consumes any pending auto-play
	 * under the same stopped-or-paused-elsewhere rule as onServiceConnected.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}

		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257331));
		}
		else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		Playlist servicePlaylist;
		// Without both playlist and service the method returns before clearing autoPlayPending, so
		// onServiceConnected can still start playback when the bind completes.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
		}
		else {
			return;
		}
		autoPlayPending = false;
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes, so they persist across
	 * launches.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the saved PLAYLIST_MODE, then the current playlist's mode, then the
	 * service's mode, and SEQUENTIAL last. A stored name that is not a ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPlayerPreferences();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, for refreshList to scroll
	 * back to. With a playlist it also stores the playback state name and current track. Nothing
	 * is written before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences.Editor editor;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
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
	 * True when the service's playlist isSameAs the activity's, whether or not anything is
	 * playing; false while either side is missing.
	 */
	private boolean isServicePlayingPlaylist()
	{
		Playlist servicePlaylist;
		boolean result = false;
		if (audioService != null && playlist != null) {
			servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist)) {
				result = true;
			}
		}

		return result;
	}
	
	/**
	 * Before Android M apps need no runtime grant to write system settings, so true is returned;
	 * from M on the user's per-app setting decides.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager is counted as telephony present; only an explicit PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasTelephony()
	{
		boolean result = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
	}

	/**
	 * Expanding the refresh action view shows the progress state. When the menu is not built yet,
	 * refreshPending records the request and onCreateOptionsMenu replays it; the flag is also
	 * saved across recreation.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}
	
	/**
	 * Acts only when the service holds this activity's playlist. It sets the title only if the
	 * title view is not cached yet, shows the position or 0:00, starts the one-second progress
	 * loop while playing, and syncs the play/pause buttons.
	 */
	private void updatePlaybackUi()
	{
		int seekPosition;
		if (audioService != null && isServicePlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the current playlist through the manager's static slot before starting the SAVE
	 * action, because the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent;
		intent = new Intent("com.mivorio.dev661033.app964542.Radio257331.PlaylistManager.action.SAVE",
				null, this, Radio257331_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257331_playlist.json");
		Radio257331_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to an adapter position, are ignored.
		if (position < 0) return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds the row menu with the menu group id as the action and the item id as the track
	 * position; onContextItemSelected decodes both. Group 6 is track info, 1 ringtone (only on
	 * telephony devices), 2 notification sound, 3 alarm, 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257331_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen can be reached, passing "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			// Reached after the user returns from the system write-settings screen. If permission
			// was granted and a request is pending, the flow continues with the storage step;
			// otherwise the pending request is dropped.
			case REQUEST_PERMISSION_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						requestStorageAndSetSound(pendingPermissionType, pendingPermissionTrack);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		// Each button acts only when its preconditions hold; play, pause and stop silently do
		// nothing before the service is bound.
		if (v == null) return;

		int id = v.getId();

		Intent service;
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			// Hands this playlist to the service and asks it to play the current index, or 0
			// without a playlist, with player type 3.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			service = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			service.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
			service.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			startService(service);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			service = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
			startService(service);
		}
		else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			service = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
			startService(service);
		}
		else if (id == R.id.prev) {
			// While the service plays this list, previous and next go through the service;
			// otherwise only the local playlist cursor moves and the list is redrawn, with nothing
			// played.
			if (isServicePlayingPlaylist()) {
				service = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(service);
			}
			else {
				if (playlist != null) {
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
		}
		else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				service = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(service);
			}
			else {
				if (playlist != null) {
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
		}
		else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
			// the playlist or its mode is missing.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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

	@Override 
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem;
		String temp;
		
		// The menu item id is the track position; -1 marks an item that did not come from a row
		// menu and is passed to the superclass.
		int activityPosition = item.getItemId();
		if (activityPosition == -1) return super.onContextItemSelected(item);
		
		int groupId = item.getGroupId();
		switch (groupId) {
			// Remembers the item and shows the progress dialog; onPrepareDialog then starts the
			// matching metadata fetch.
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(activityPosition);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1:
				// The three set-sound groups share one flow: the write-settings permission first,
				// where the platform requires it, then storage permission, then setAudioAs.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(RUNTIME_PERMISSION_TYPE_RINGTONE, activityPosition);
					} else {
						requestWriteSettingsPermission(RUNTIME_PERMISSION_TYPE_RINGTONE, activityPosition);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(RUNTIME_PERMISSION_TYPE_NOTIFICATION, activityPosition);
					} else {
						requestWriteSettingsPermission(RUNTIME_PERMISSION_TYPE_NOTIFICATION, activityPosition);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(RUNTIME_PERMISSION_TYPE_ALARM, activityPosition);
					} else {
						requestWriteSettingsPermission(RUNTIME_PERMISSION_TYPE_ALARM, activityPosition);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(activityPosition);
						if (item2 != null) {
							temp = buildNowPlayingText(item2);
							// Falls back to "listening to" plus the app name when the built text
							// is empty.
							if (temp.length() == 0) {
								temp = getString(R.string.listening_to, AppInfo.getAppName(Radio257331.this, appNameRes));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, temp);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(activityPosition);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						PendingIntent autoPlayIntent;
						Intent loadIntent;
						// Two separate IdGenerator request codes keep the load and play
						// PendingIntents distinct from each other and from earlier ones. The play
						// intent carries the track index, playlist id, manager prefix, title and a
						// load intent for the playlist.
						int rc = IdGenerator.next();
						Playlist srcPlaylist = playlist;
						String selectedTitle = audioItem.title;
						Intent bindIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY",
								null, this, AudioService.class);
						bindIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", activityPosition);
						bindIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
						if (srcPlaylist != null) {
							bindIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
									srcPlaylist.id);
						}
						bindIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
								Radio257331_PlaylistManager.getActionPrefix());
						if (selectedTitle != null && !selectedTitle.isEmpty()) {
							bindIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", selectedTitle);
						}
						loadIntent = Radio257331_PlaylistManager.createLoadIntent(this, "Radio257331_playlist.json");
						bindIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						autoPlayIntent = PendingIntent.getService(this, rc, bindIntent, 0);
						if (autoPlayIntent != null) {
							// With a bound cache service the download is queued directly with the
							// play intent to fire afterwards; otherwise the same request goes to
							// the cache service as a DOWNLOAD intent with autoplay set.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(activityPosition);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(activityPosition);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(activityPosition);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop are sent only when the position is the current track of the
				// playlist the service holds; any other row falls through and still returns true.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(activityPosition)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent bindIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(bindIntent);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(activityPosition)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent bindIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(bindIntent);
					return true;
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// Resets the service's position when the row is the track being played, and
					// the cached progress for the row's URI whenever the cache service is bound;
					// the list is redrawn only if something was reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(activityPosition)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(activityPosition), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(activityPosition), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
						if (recyclerViewAdapter != null) {
							recyclerViewAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(activityPosition);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every recognised group reports the event as handled, even when its checks skipped the
		// action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio257331_activity_title);

		// Inflates the radio controls into the placeholder; View.NO_ID keeps the placeholder's own
		// id on the inflated layout, so later lookups of music_controls find it.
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of its own bounds when the adapter
		// contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean trackInfoRequested;
		// Restores the dialog, title and refresh state saved by onSaveInstanceState; a saved
		// pendingItem marks a fetch that was still running when the activity was destroyed.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			// Read back under the LastBad7Html key, the same key onSaveInstanceState writes.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoRequested = true;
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
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoRequested = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The launch intent's auto-play request applies only on a fresh start, so a recreation
			// does not restart playback; a start from the notification does not auto-play track 0
			// either.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// With the manager idle, an expandable playlist is loaded from the saved file, accepting
		// one a day old at most, or with maxAge 0 when a track-info dialog was showing or being
		// fetched. A non-expandable playlist is built straight from the resource arrays.
		if (!Radio257331_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257331_track_types, R.array.Radio257331_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio257331/radio_playlist_964542_661033_257331";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio257331_track_files,
						R.array.Radio257331_track_titles,
						R.array.Radio257331_track_descriptions,
						R.array.Radio257331_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// While the manager is busy the flags are recomputed only on a fresh start, since
				// a restored state already holds them; the result arrives later through
				// PlaylistManagerReceiver.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257331_track_types, R.array.Radio257331_track_files);
			}
			if (Radio257331_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation time.
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to take its colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog progressDialog;
		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
				// time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				return builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
							})
							.create();

			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Dialog.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the wait stops the running fetch and forgets the item; once
						// showTrackInfo has cleared infoTask, cancel does nothing here.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When enabled, the share item is forced into the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; keeping it in refreshItem lets an
		// animation requested earlier start now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, layout);
	}
	
	@Override
	protected void onDestroy()
	{	
		// A running metadata task is cancelled so its callback does not show a dialog for a
		// destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId()) {
			// Always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// Saves the list position before reloading, so refreshList can scroll back to the
				// same row.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else {
					result = false;
				}
				break;
			case R.id.share:
				String temp = "";
				// Uses the service's now-playing text unless it is the no_track placeholder, then
				// appends the current item's URI if it is shareable. Without a track in the
				// service, the playlist's current item is used instead.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							temp = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.hasShareableUri()) {
							if (temp.length() > 0) {
								temp += " ";
							}
							temp += item2.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					temp = buildNowPlayingText(item2);
				}
				if (temp.length() == 0) {
					temp = getString(R.string.listening_to, AppInfo.getAppName(Radio257331.this, appNameRes));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, temp);
				startActivity(sendIntent);
				result = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Returning false after changing the mode also lets the superclass handle the
				// item.
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent bindIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(bindIntent);
				}
				result = true;
				break;
			default:
				result = false;
				break;
		}
		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the list position current even if the process is killed
		// afterwards.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		TextView title;
		
		switch(id) {
			case DIALOG_TRACK_INFO_ID:
				// Fills the info dialog only while showingTrackInfo is set. Each section's
				// heading, divider and text are shown only when its field is non-empty and hidden
				// otherwise.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						title = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (title != null) {
							title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						{
							TextView artist;
							
							View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
							View artistLine = trackInfoView.findViewById(R.id.artist_line);
							artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
							if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
								if (artistHeading != null) {
									artistHeading.setVisibility(View.VISIBLE);
								}
								if (artistLine != null) {
									artistLine.setVisibility(View.VISIBLE);
								}
								if (artist != null) {
									artist.setText(trackInfoArtist);
									artist.setVisibility(View.VISIBLE);
								}
							}
							else {
								if (artistHeading != null) {
									artistHeading.setVisibility(View.GONE);
								}
								if (artistLine != null) {
									artistLine.setVisibility(View.GONE);
								}
								if (artist != null) {
									artist.setVisibility(View.GONE);
								}
							}

							View albumHeading = trackInfoView.findViewById(R.id.album_heading);
							View albumLine = trackInfoView.findViewById(R.id.album_line);
							TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
							if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
								if (albumHeading != null) {
									albumHeading.setVisibility(View.VISIBLE);
								}
								if (albumLine != null) {
									albumLine.setVisibility(View.VISIBLE);
								}
								if (album != null) {
									album.setText(trackInfoAlbum);
									album.setVisibility(View.VISIBLE);
								}
							}
							else {
								if (albumHeading != null) {
									albumHeading.setVisibility(View.GONE);
								}
								if (albumLine != null) {
									albumLine.setVisibility(View.GONE);
								}
								if (album != null) {
									album.setVisibility(View.GONE);
								}
							}

							View yearHeading = trackInfoView.findViewById(R.id.year_heading);
							View yearLine = trackInfoView.findViewById(R.id.year_line);
							// The artist local is reused for the year, Shoutcast and description
							// text views.
							artist = (TextView)trackInfoView.findViewById(R.id.year_text);
							if (trackInfoYear != null && trackInfoYear.length() > 0) {
								if (yearHeading != null) {
									yearHeading.setVisibility(View.VISIBLE);
								}
								if (yearLine != null) {
									yearLine.setVisibility(View.VISIBLE);
								}
								if (artist != null) {
									artist.setText(trackInfoYear);
									artist.setVisibility(View.VISIBLE);
								}
							}
							else {
								if (yearHeading != null) {
									yearHeading.setVisibility(View.GONE);
								}
								if (yearLine != null) {
									yearLine.setVisibility(View.GONE);
								}
								if (artist != null) {
									artist.setVisibility(View.GONE);
								}
							}

							View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
							View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
							artist = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
							if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
								if (shoutcastHeading != null) {
									shoutcastHeading.setVisibility(View.VISIBLE);
								}
								if (shoutcastLine != null) {
									shoutcastLine.setVisibility(View.VISIBLE);
								}
								if (artist != null) {
									artist.setText(trackInfoShoutcast);
									artist.setVisibility(View.VISIBLE);
								}
							}
							else {
								if (shoutcastHeading != null) {
									shoutcastHeading.setVisibility(View.GONE);
								}
								if (shoutcastLine != null) {
									shoutcastLine.setVisibility(View.GONE);
								}
								if (artist != null) {
									artist.setVisibility(View.GONE);
								}
							}
							
							View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
							View descriptionLine = trackInfoView.findViewById(R.id.description_line);
							artist = (TextView)trackInfoView.findViewById(R.id.description_text);
							if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
								if (descriptionHeading != null) {
									descriptionHeading.setVisibility(View.VISIBLE);
								}
								if (descriptionLine != null) {
									descriptionLine.setVisibility(View.VISIBLE);
								}
								if (artist != null) {
									artist.setText(trackInfoDescription);
									artist.setVisibility(View.VISIBLE);
									final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
									if (scrollView != null) {
										// The scroll is posted so it runs after layout, when the
										// restored offset can be applied.
										scrollView.post(new Runnable() {
											@Override
											public void run()
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
									}
								}
							}
							else {
								if (descriptionHeading != null) {
									descriptionHeading.setVisibility(View.GONE);
								}
								if (descriptionLine != null) {
									descriptionLine.setVisibility(View.GONE);
								}
								if (artist != null) {
									artist.setVisibility(View.GONE);
								}
							}
						}
					}
				}
				break;
				
			// Each time the progress dialog is prepared, including after recreation with a
			// restored pendingItem, a fetch for that item starts. Live streams query stream info
			// unless their URI failed last time, assets read local metadata from an asset file
			// descriptor, and other items use remote metadata.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewUrl(item.uri)) {
							pendingItem = item;
							RemoteMetadataListener listener = new RemoteMetadataListener()
							{
								@Override
								public void onMetadataSuccess(StreamInfo data)
								{
									lastBadUrl = null;
									showTrackInfo(item, data);
								}

								@Override
								public void onMetadataFailure()
								{
									// Remember the bad URI so it isn't queried again
									lastBadUrl = item.uri;
									showTrackInfo(item, StreamInfo.empty());
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else {
						pendingItem = item;
						LocalMetadataListener listener = new LocalMetadataListener()
						{
							@Override
							public void onMetadataSuccess(StreamInfo data)
							{
								showTrackInfo(item, data);
							}

							@Override
							public void onMetadataFailure()
							{
								showTrackInfo(item, StreamInfo.empty());
							}
						};
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							infoTask = assetTask;
							try {
								String fileName = item.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								// Assets live under the playlist's folder when it has one; for
								// example folder "radio" and URI "a.mp3" open "radio/a.mp3".
								if (audioFolder != null && !"".equals(audioFolder)) {
									fileName = audioFolder + "/" + fileName;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											showTrackInfo(item, StreamInfo.empty());
										}
									});
								}
							}
						}
						else {
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With nothing to fetch the progress dialog is removed in a posted step
					// instead of being left open.
					if (handler != null) {
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the type recorded in requestStorageAndSetSound; a grant applies the
		// sound to the stored track, and pending state is cleared whatever the outcome.
		switch (requestCode) {
			case RUNTIME_PERMISSION_TYPE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RUNTIME_PERMISSION_TYPE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RUNTIME_PERMISSION_TYPE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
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
	protected void onRestart()
	{
		super.onRestart();
		// When returning to a stopped activity, a playlist the manager has already expanded is
		// expanded again, and a saved one is reloaded with the one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257331_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		configChanging = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is not written.
		if (this.showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{	
		super.onStart();
		
		// Refreshed on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Start and bind to the AudioService
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent bindIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(bindIntent,
					playbackConnection, Context.BIND_AUTO_CREATE);
		}

		/* 
		 * Register for broadcast notifications from the AudioService
		 */
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		/*
		 * Register for broadcast notifications from the SetRingtoneService
		 */
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		/* 
		 * Register for broadcast notifications from the PlaylistManager
		 */
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257331.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257331.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257331.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the panel from whatever the service state was before the bind completes;
		// onServiceConnected refreshes it again.
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop()
	{	
		super.onStop();

		if (playlistExpandable) {
			// The playlist is saved only when the manager is not already saving or expanding, so
			// two writes to the same file are not started at once.
			if (!Radio257331_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding leaves a service started through startService running, so playback continues
		// off screen.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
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
	
		// Cached views are dropped so the next start looks them up again and updatePlaybackUi
		// rewrites the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backColor, int textColor)
	{
		// A background of -1 means no swatch colour; the text colour is still applied, where -1
		// falls back to the theme.
		if (backColor != -1) {
			toolbarColor = backColor;

			LinearLayout musicControls;
			musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Listens for the ringtone service's success and error actions; neither branch changes
			// anything on screen.
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// startPlayback is decided before the playlist is replaced: true when the service has
			// no playlist or holds the old one. The manager's playlist is then adopted with repeat
			// OFF and the stored shuffle mode, synced to the service, shown and saved.
			if ("com.mivorio.dev661033.app964542.Radio257331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean startPlayback = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						startPlayback = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio257331_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
				}
				else {
					return;
				}

				refreshList();
				savePlaylist();
				if (startPlayback) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
				updatePlaybackUi();

				// A service found paused on the new playlist gets the blinking time display.
				if (audioService != null && isServicePlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev661033.app964542.Radio257331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt by expanding.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED but without saving, since the expand request
				// already asked the manager to save. The refresh animation stops whether or not a
				// playlist arrived.
				boolean startPlayback = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						startPlayback = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio257331_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev661033.app964542.Radio257331.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// an expand failure changes the UI, by stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored while the service holds a different playlist, so another
			// screen's playback does not update this panel.
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
				// The state is carried as its enum name; valueOf maps it back and throws for an
				// unknown or missing name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// When playback stops, a real title is cleared to blank, while the
						// no_track placeholder is left in place.
						if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Each state change redraws the list so the rows reflect the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates set the time text, and also the seek bar when it has been
				// looked up.
				if (seekBar == null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder. While the service is stopped and a
				// real title is on screen, the new text is replaced by a blank, matching the
				// Stopped state handling.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title line; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with the playback state, off the main thread. The activity field must be assigned before
	 * execute, because it is dereferenced without a check. The loop ends early when the task is
	 * cancelled, as onStop does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		Radio257331 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null) {
					boolean servicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item stands in so that no row
					// counts as current.
					AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A flagged-as-cached entry whose file is gone, or whose
									// storage is disabled, loses the flag.
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded only when downloads are allowed and
								// the item is downloadable and not a live stream. Rows still
								// marked playing or streaming that are not the service's current
								// track are set to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!servicePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused. A stopped service leaves the
							// record unchanged through continue.
							if (servicePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The boxed flag becomes the task result that onPostExecute unboxes.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The list is redrawn only when some record changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
