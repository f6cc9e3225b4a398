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
 * An activity that plays streams and music
 */
public class Radio257245 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	//region Classes

	/**
	 * The receiver of broadcasts from the activity's AudioService object.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Called when any broadcast is received. Reacts to state changes in the receiver's audio service.
		 * @param context The context in which the receiver is running.
		 * @param intent The broadcast intent describing the audio service's state changes.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every action is dropped unless the service is playing this activity's playlist. This
			// includes errors and position updates, so playback of another playlist never changes
			// this screen.
			if (isPlayingCurrentPlaylist() == false) return;

			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
				// The sender must supply the name of a PlaybackState constant. Enum.valueOf throws
				// on a null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (blinkAnimator != null && currentTimeView != null) {
							blinkAnimator.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkAnimator != null && currentTimeView != null) {
							blinkAnimator.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// When stopped, the title is cleared unless it is already showing the
						// no-track text, so that text stays visible.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkAnimator != null && currentTimeView != null) {
							blinkAnimator.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkAnimator != null) {
							blinkAnimator.start();
						}
						break;

					default:
						break;
				}

				// Update list view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else { // no seek bar
					int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");

				// Blank text means there's no track
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null){ // make sure errors aren't clobbered
					AudioService.PlaybackState state = audioService.getState();
					// While stopped, a new non-empty text becomes blank whenever the display is
					// not already showing the no-track text.
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							nowPlayingText = "";
						}
					}

				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * The receiver of broadcasts from the activity's AudioCacheService object.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Called when any broadcast is received.
		 * @param context The context in which the receiver is running.
		 * @param intent The broadcast intent describing the cache service's state changes.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling in this activity
		}
	}

	/**
	 * The receiver of broadcasts from SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Called when any broadcast is received. Reacts to broadcasts from SetRingtoneService objects.
		 * @param context The context in which the receiver is running.
		 * @param intent The broadcast intent describing the SetRingtoneService's state changes.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * The receiver of broadcasts from PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Called when any broadcast is received. Reacts to broadcasts from PlaylistManager objects.
		 * @param context The context in which the receiver is running.
		 * @param intent The broadcast intent describing the PlaylistManager's state changes.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must be computed before playlist is replaced below. It compares the
				// service's list with the old playlist; after the assignment it would compare
				// against the newly loaded list instead.
				boolean playAfterLoad = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The current repeat and shuffle preferences are read before the swap, so the
				// loaded playlist takes them rather than whatever modes it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio257245_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncMediaServicePlaylist(playlist);
					refreshPlaylistView();
					// Only the load path saves here. The expand path relies on the
					// SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
					savePlaylist();
					if (playAfterLoad) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					// Resume blinking if the current playlist is paused
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkAnimator != null) blinkAnimator.start();
					}
				}
			}
			else if ("com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Need to expand
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playAfterLoad = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio257245_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncMediaServicePlaylist(playlist);
					refreshPlaylistView();
					if (playAfterLoad) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status extra is not the name of a PlaylistStatus
					// constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						// Only an expansion error stops the refresh spinner. Load and save errors
						// leave the menu state as it is.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;

						case ERROR_LOADING:

						case ERROR_SAVING:

							break;

						default:
							break;
					}
				}
			}
		}
	}
	//endregion

	//region Fields
	private static boolean enabled = true;
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	private AudioService audioService; // service to play audio
	private AudioCacheService cacheService; // service to manage cache
	private boolean cacheBound; // true = cacheService is bound
	private CacheLoader cacheHelper; // cleared when the cache service disconnects
	private AudioServiceReceiver audioReceiver; // receiver for broadcasts from audioService
	private SetRingtoneReceiver ringtoneReceiver; // receiver for broadcasts from SetRingtoneService
	private PlaylistManagerReceiver playlistReceiver; // receiver for broadcasts from PlaylistManager
	private LocalBroadcastManager broadcastManager; // broadcast manager

	private boolean playlistExpandable; // true if we need to expand the playlist

	private CacheSyncTask refreshTask;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView; // main view of activity is a recycler view
	private Playlist playlist; // the playlist of current audio items
	private boolean retainedForConfigChange; // true if retained for configuration change

	/**
	 * -1 means no specific track is waiting to auto-play.
	 */
	private int pendingAutoPlayIndex = -1; // the track to auto-play
	private boolean autoPlayPending; // true if pending auto-play regardless of which track

	private MenuItem refreshMenuItem; // refresh option, used to animate
	private boolean refreshInProgress; // true if currently refreshing
	private boolean refreshNeeded; // true if need refresh option in menu

	int trackInfoScrollY; // (temporary) place to save the scroll position of the track info display for rotations
	String trackInfoTitle; // (temporary) place to save the current track info title for screen rotations outside the dialog lifecycle
	String trackInfoAlbum; // (temporary) place to save the current track info album for screen rotations outside the dialog lifecycle
	String trackInfoArtist; // (temporary) place to save the current track info artist for screen rotations outside the dialog lifecycle
	String trackInfoYear; // (temporary) place to save the current track info year for screen rotations outside the dialog lifecycle
	String trackInfoShoutcast; // (temporary) place to save the current track info shoutcast data for screen rotations outside the dialog lifecycle
	String trackInfoDescription; // (temporary) place to save the current track info description for screen rotations outside the dialog lifecycle
	boolean showingTrackInfo; // (temporary) save state of whether track info is showing
	private String statusText; // save text in display in case we need to restore because it changed

	AudioItem pendingTrack; // the track for which we're getting info now
	TrackInfoTask pendingTask; // the task getting the track info now
	volatile String lastBadHtml; // the last html for which no info could be retrieved

	private View trackInfoView; // the view of track info
	int appNameRes = -1; // the string resource of the app's name
	private int barColor; // the color of the music controls bar
	private int textColor = 0xdfffffff; // the text color for the toolbar
	private int themedColor = 0xdfffffff; // the color of theme-able text on the toolbar

	/**
	 * -1 means no request is waiting. The code and the index are always set together and cleared
	 * together.
	 */
	private int pendingRequestCode = -1; // permission request code waiting for grant
	private int pendingRequestIndex = -1; // index of AudioItem waiting for grant

	private PlayerType playerType = PlayerType.STREAM; // current player type

	private Toast toast = null; // toast displayed to user when something changes

	private boolean serviceBound = false; // true if service bind
	private boolean serviceBinding = false; // true is binding

	// Cached controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;

	// Tags in context menu
	private static final int CM_RINGTONE = 1;
	private static final int CM_NOTIFICATION_SOUND = 2;
	private static final int CM_ALARM_SOUND = 3;
	private static final int CM_SHARE_TRACK = 4;
	private static final int CM_TRACK_INFO = 6;
	private static final int CM_CACHE_TRACK = 11;
	private static final int CM_CACHE_QUEUE = 12;
	private static final int CM_CACHE_REFRESH = 13;
	private static final int CM_GOTO_TRACK = 14;
	private static final int CM_PLAY = 15;
	private static final int CM_PAUSE = 16;
	private static final int CM_STOP = 17;
	private static final int CM_PLAY_RESTART = 18;
	private static final int CM_CACHE_CLEAR = 19;

	// Tags for permissions
	private static final int REQUEST_PERMISSIONS_RINGTONE = CM_RINGTONE;
	private static final int REQUEST_PERMISSIONS_NOTIFICATION_SOUND = CM_NOTIFICATION_SOUND;
	private static final int REQUEST_PERMISSIONS_ALARM_SOUND = CM_ALARM_SOUND;

	// Tags for activity results
	private static final int PERMISSION_REQUEST_CHANGE_WRITE_SETTINGS = 50;

	// Blinking
	private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;

	// Capabilities
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareButtonShown = true;
	//endregion

	//region Event Handlers
	/**
	 * Called when a list item is clicked. Plays the item's track.
	 * @param listPosition The position in the list of the clicked item.
	 */
	@Override
	public void onItemClick(int listPosition) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (listPosition >= 0) {
			playTrack(listPosition);
		}
	}

	/**
	 * Called when a context menu is being built.
	 * Builds a custom context menu based on the item clicked and the actions the current user has permission to use.
	 * @param menu
	 * @param listPosition
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int listPosition) {
		if (playlist == null) return;
		// No menu entries are added for a position outside the playlist.
		if (!playlist.isValidIndex(listPosition)) return;
		AudioItem item = playlist.getItem(listPosition);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The group id carries the action and the item id carries the list position.
			// onContextItemSelected reads both back.
			menu.add(CM_TRACK_INFO, listPosition, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices that report telephony.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(CM_RINGTONE, listPosition, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(CM_NOTIFICATION_SOUND, listPosition, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(CM_ALARM_SOUND, listPosition, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(CM_SHARE_TRACK, listPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Gets the type of the containing activity, used in analytics events.
	 * @return The activity's type.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Gets the title of the activity, used in analytics events.
	 * @return The activity's title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257245_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean isPresent = themeHelper.isReachable(this, "material");
		return isPresent;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CHANGE_WRITE_SETTINGS:
				// Check for results
				if (canWriteSettings()) {
					// The interrupted action resumes only if both pending values survived the trip
					// to the settings screen.
					if (pendingRequestCode != -1 && pendingRequestIndex != -1)
						setRingtoneWithPermission(pendingRequestCode, pendingRequestIndex);
				}
				else {
					// If the user came back without granting the setting, the pending action is
					// dropped.
					pendingRequestCode = -1;
					pendingRequestIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Called when user presses back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when a music control button is clicked.
	 * @param view The clicked view.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// The service is handed this playlist before the play request, so it plays this
				// list. It starts at the list's current index, or 0 when there is no list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startAtIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", startAtIndex);
				intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
				startService(intent);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Prev and next go to the service only while it plays this list. Otherwise only the
			// local cursor moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap moves repeat one step around the cycle OFF, ONE_TRACK, ALL_TRACKS, and back
			// to OFF.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	/**
	 * Handles the user's selection from the initial context menu or a submenu.
	 * In some case, starts activities to set the ringtone, notification sound, etc.
	 * @param item The menu item selected.
	 * @return Whether the item was handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int tag = item.getItemId();
		// Item id -1 marks a submenu entry, not a track position.
		if (tag == -1) {
			// tag = -1, which means a submenu (with tag -1) was selected
			return super.onContextItemSelected(item);
		}

		// The group id is the action (a CM_ constant) and the item id is the list position it
		// applies to.
		int type = item.getGroupId();
		Intent intent = null;

		switch (type) {
			case CM_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(tag);
					if (audioItem != null) {
						audioItem.type.isLiveStream();

						pendingTrack = audioItem;
						showDialog(3); // show the "please wait" dialog
					}
				}
				return true;

			case CM_RINGTONE:
				// A disabled action breaks out of the switch and still reaches the final "return
				// true", so the selection counts as consumed.
				if (ringtoneAllowed == false) break;

				// Check permissions
				if (canWriteSettings()) {
					setRingtoneWithPermission(type, tag);
				}
				else {
					requestWriteSettingsPermission(type, tag);
				}
				return true;

			case CM_NOTIFICATION_SOUND:
				if (notificationAllowed == false) break;

				// Check permissions
				if (canWriteSettings()) {
					setRingtoneWithPermission(type, tag);
				}
				else {
					requestWriteSettingsPermission(type, tag);
				}
				return true;

			case CM_ALARM_SOUND:
				if (alarmAllowed == false) break;

				// Check permissions
				if (canWriteSettings()) {
					setRingtoneWithPermission(type, tag);
				}
				else {
					requestWriteSettingsPermission(type, tag);
				}
				return true;

			case CM_SHARE_TRACK:
				if (shareAllowed == false) break;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(tag);
					if (audioItem != null) {
						String message = buildNowPlayingText(audioItem);
						// An empty share text falls back to a "listening to" line built from the
						// app name.
						String toSend = message.length() == 0 ?
								getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : message;

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, toSend);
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
					return true;
				}

				break;

			case CM_CACHE_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(tag);
					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {

						// Build an intent to download the clicked item and auto-play it when downloaded
						int noticeId = IdGenerator.next();
						Playlist contextPlaylist = playlist;
						String playTitle = audioItem.title;
						intent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", tag);
						intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
						if (contextPlaylist != null) intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", contextPlaylist.id);
						intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257245_PlaylistManager.getActionPrefix());
						if (playTitle != null && playTitle.isEmpty() == false)
							intent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", playTitle);

						// Add the load intent so the service can reload the playlist
						Intent loadIntent = Radio257245_PlaylistManager.createLoadIntent(this, "Radio257245_playlist.json");
						// The load intent lets the service reload this playlist by id when the
						// download finishes and auto-play starts.
						intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio257245.this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(Radio257245.this, noticeId, intent, 0);

						// Without a PendingIntent the download cannot trigger auto-play, so
						// nothing is queued.
						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly. Otherwise the service is
						// started with a download intent carrying the same auto-play intent.
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
						}
						else {
							// Start download service
							intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}

						// Send analytics event
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			case CM_CACHE_QUEUE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(tag);
					// Streams and non-downloadable items are never queued for caching.
					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						}
						else {
							// Start download service
							intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;

			case CM_CACHE_REFRESH:
				// A refresh needs a bound cache service. There is no start-service fallback here.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(tag);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			case CM_GOTO_TRACK:
			case CM_PLAY:
				playTrack(tag);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case CM_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the service's current track, and only when the
					// service holds this same list.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(tag)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;

			case CM_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(tag)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;

			case CM_PLAY_RESTART:
				if (audioService != null && playlist != null) {
					// Restarting always resets the stored progress to 0 when the cache service is
					// bound. For a track that is not current, that reset is the only effect.
					boolean handled = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(tag)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(tag), 0);
						}
						handled = true;
					}
					else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(tag), 0);
							handled = true;
						}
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

			case CM_CACHE_CLEAR:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(tag);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						}
						else {
							// Start delete service
							intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
							startService(intent);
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

	/**
	 * Called when the activity is first created. Reads saved state and initializes member fields with the current values.
	 * @param savedInstanceState If activity is being re-initialized, it contains data it most recently supplied in onSaveInstanceState(Bundle).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(Radio257245.this);

		setToolbarTitle(R.string.Radio257245_activity_title);

		//
		// Inflate the music controls
		//
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID leaves the inflated layout's own root id in place instead of overriding it.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		//
		// Cache the play button
		//
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		//
		// Cache the pause button
		//
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		//
		// Cache the stop button
		//
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		//
		// Set up recycler (main UI)
		//
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name resource as not yet read.
		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameRes(this);

		//
		// Initialize persistent state
		//
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// Track info counts as pending if the dialog was showing or a fetch was still running
			// when the state was saved.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			// These bundle keys must match the ones written in onSaveInstanceState exactly,
			// including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				trackInfoPending = true;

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

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		//
		// Initialize startup options
		//
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// -1 means no track was requested for auto-play.
			pendingAutoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Set autoplay. NOTE: only autoplay when not from notification
		autoPlayPending = savedInstanceState == null && fromNotification == false;

		// Load playlist
		if (Radio257245_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257245_track_types, R.array.Radio257245_track_files);

			if (playlistExpandable) {
				// Load saved playlist.
				refreshNeeded = true;

				// If we need to get track info, don't discard playlist.
				long maxAge = !showingTrackInfo && !trackInfoPending ? 1000 * 60 * 60 * 24 : 0;
				requestPlaylistLoad(maxAge);
			}
			else {
				// Expand playlist from resource files
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio257245/radio_playlist_964542_661033_257245";
				Playlist.PlaylistExpander trackExpander = playlistExpander
						.withResources(this, R.array.Radio257245_track_files, R.array.Radio257245_track_titles,
								R.array.Radio257245_track_descriptions, R.array.Radio257245_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = this.getClass().getName();
				playlist = trackExpander.build();

				// Refresh displayed list
				refreshPlaylistView();
			}
		}
		else {
			// Wait for playlist manager to tell us when it's done
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257245_track_types, R.array.Radio257245_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio257245_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Set volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		applyToolbarTheme(-1);
	}

	/**
	 * Creates dialogs used by activity.
	 * @param createDialogId Determines which dialog to create.
	 * @return New dialog to display.
	 */
	@Override
	protected Dialog onCreateDialog(int createDialogId) {
		switch (createDialogId) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Dismissing or cancelling clears showingTrackInfo, so the dialog is not restored
				// after rotation.
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

			case 3: // "Please wait" dialog while loading track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling does anything only while a fetch is running. removeDialog
						// discards the cached dialog so the next showDialog(3) builds a new one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});

				return progressDialog;

		}
		return super.onCreateDialog(createDialogId);
	}

	/**
	 * Called to inflate menu when options menu is shown.
	 * @param menu The menu to inflate.
	 * @return Whether the menu should be displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Force share action on the action bar
		if (shareButtonShown) {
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

		// Cache the refresh item if we need it
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				updateRefreshItem();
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
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled so its listener no longer reaches this activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();

	}

	/**
	 * Handles a selected option menu item.
	 * @param item The menu item that was selected.
	 * @return Whether the item selection was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		Playlist.RepeatMode mode;
		Playlist.ShuffleMode shuffleMode;
		Intent intent;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expanding, because refreshPlaylistView
				// restores it from preferences.
				savePlaylistState();
				expandPlaylist();

				handled = true;
				break;


			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle items leave handled false, so super.onOptionsItemSelected also receives
			// them.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;

			// Repeat menu items are handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:
				//
				// Set up sharing
				//
				String message = "";
				// Sharing prefers the service's current track, then this list's current item, and
				// finally the app-name message.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(getString(R.string.no_track)) == false) {
						message = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.hasShareableUri()) {
						if (message.length() > 0)
							message += " ";
						message += audioItem.uri;
					}
				}
				else if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						message = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				String toSend = message.length() == 0 ?
						getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : message;

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, toSend);

				startActivity(intent);
				handled = true;
				break;
		}

		if (handled == false) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}

		return true;
	}

	/**
	 * Called when the activity is paused. Saves the list position.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		retainedForConfigChange = false;
	}

	/**
	 * Called when dialog is shown. Prepares contents of dialog.
	 * @param showDialogId Determines which dialog is shown.
	 * @param dialog Dialog object to show.
	 */
	@Override
	protected void onPrepareDialog(int showDialogId, final Dialog dialog) {
		super.onPrepareDialog(showDialogId, dialog);

		switch (showDialogId) {
			case 2:
				// The fields are filled only while track info is meant to be showing and the view
				// has been inflated.
				if (showingTrackInfo == false || trackInfoView == null) break;

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, once the description's
							// height is known.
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
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}

				break;

			case 3: // "Please wait" dialog while loading track info
				// The item is captured so the listeners can compare it with pendingTrack. A result
				// for a cancelled or replaced request is then dropped.
				final AudioItem pendingItem = pendingTrack;
				RemoteMetadataTask remoteTask;

				if (pendingItem == null) {
					// Nothing to get info for, so close the "please wait" dialog
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
					break;
				}

				if (pendingItem.type.isLiveStream()) {
					// Streams: get the stream's metadata unless the location is known to be bad
					if (isNewHtml(pendingItem.uri) == false) {
						showTrackInfo(pendingItem, StreamInfo.empty());
						break;
					}

					pendingTrack = pendingItem;

					StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
						@Override
						public void onResult(StreamInfo streamInfo) {
							if (pendingTrack == null || pendingItem.uri.equals(pendingTrack.uri) == false) return;
							// Any successful result clears the remembered failing uri.
							if (streamInfo != null)
								lastBadHtml = null;
							showTrackInfo(pendingItem, streamInfo);
						}

						@Override
						public void onError(String uri, int code) {
							if (pendingTrack == null || pendingItem.uri.equals(pendingTrack.uri) == false) return;
							showTrackInfo(pendingItem, StreamInfo.empty());
						}
					};

					StreamInfoTask task = new StreamInfoTask(streamListener);
					pendingTask = task;
					task.execute(new String[]{pendingItem.uri});
					break;
				}

				// Get metadata for actual location
				pendingTrack = pendingItem;

				TrackInfoCallback metadataListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// Pending state is cleared first, so a cancel arriving afterwards finds
						// nothing to cancel.
						pendingTrack = null;
						pendingTask = null;

						trackInfoTitle = pendingItem.title;
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoDescription = pendingItem.description;
						trackInfoShoutcast = "";
						trackInfoScrollY = 0;
						showingTrackInfo = true;

						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									showDialog(2);
								}
							});
						}
					}
				};

				if (pendingItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
					pendingTask = assetTask;

					try {
						String fileName = pendingItem.uri;
						String listAudioFolder = playlist != null ? playlist.folder : null;
						// The asset path gets the playlist's audio folder in front when one is
						// set. For example, folder "music" and file "a.mp3" give "music/a.mp3".
						String audioFileName = listAudioFolder != null && "".equals(listAudioFolder) == false ?
								(listAudioFolder + "/" + fileName) : fileName;

						AssetFileDescriptor fd = getAssets().openFd(audioFileName);
						assetTask.execute(new AssetFileDescriptor[]{fd});
					}
					catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingTrack = null;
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
					remoteTask = new RemoteMetadataTask(metadataListener);
					pendingTask = remoteTask;
					remoteTask.execute(new String[]{pendingItem.uri});
				}

			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean format = super.onPrepareOptionsMenu(menu);

		return format;
	}

	/**
	 * Called when result is returned from permission request.
	 * @param requestCode The code supplied by requestPermissions.
	 * @param permissions The requested permissions.
	 * @param grantResults Contains PERMISSION_GRANTED or PERMISSION_DENIED for each permission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int ringtoneType;
		switch (requestCode) {
			case REQUEST_PERMISSIONS_ALARM_SOUND:
				// An empty grantResults array means the request was interrupted, so nothing is
				// set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setRingtoneFromTrack(pendingRequestIndex, ringtoneType);
				}
				break;

			case REQUEST_PERMISSIONS_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtoneFromTrack(pendingRequestIndex, ringtoneType);
				}
				break;

			case REQUEST_PERMISSIONS_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setRingtoneFromTrack(pendingRequestIndex, ringtoneType);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending state is cleared whatever the outcome, so a later result cannot reuse it.
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Called after the activity restarts while stopped.
	 * Re-expands or reloads an expandable playlist depending on the playlist manager's status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257245_PlaylistManager.readStatus(this);
			// An expanded but unsaved list is expanded again. A saved one is reloaded if no older
			// than one day (86,400,000 ms).
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(1000 * 60 * 60 * 24);
			}
		}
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
	 * Called when activity is stopping due to configuration change.
	 * @return The object retained by the super-class.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called to save the current state of the activity before the activity is killed so
	 * that when it recreates, it can call onCreate(Bundle) or onRestoreInstanceState(Bundle).
	 * @param outState Save return state here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A fetch in progress is saved so onCreate treats track info as pending after recreation.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is recorded only while the dialog shows. onCreate reads 0 when the key
		// is absent.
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

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	/**
	 * Called when the activity is displayed to the user. Binds to the audio service and registers receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The binding flag stops a second bind from starting between bindService and
		// onServiceConnected.
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playlistConnection, BIND_AUTO_CREATE);
		}

		// The receivers are registered once per start. onStop unregisters them and sets them back
		// to null.
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");

			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");

			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.broadcast.ERROR");

			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// The UI is synced only after the receivers are up, so no state change between these steps
		// is missed.
		refreshPlaybackUi();
	}


	/**
	 * Called when the activity stops. Saves the playlist, unbinds from the service and unregisters receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the expanded playlist
		if (playlistExpandable && Radio257245_PlaylistManager.isSaving(this) == false) {
			savePlaylist();
		}

		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbind from the service
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister audio broadcast receiver
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister ringtone broadcast receiver
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister playlist broadcast receiver
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Called when the toolbar color is changed.
	 * Sets the color of the music controls background and fonts on the toolbar.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int fontColor) {
		// -1 means no swatch color, and the bar background is left unchanged.
		if (color != -1) {
			barColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(barColor);
			}
		}

		// Set the font color of the music controls
		applyToolbarTheme(fontColor);
	}

	/**
	 * Called when the user is about to leave the activity. Does nothing here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Applies the theme color that represents readable text on the toolbar background color.
	 * @param fontColor The font color, or -1 to use the toolbar theme's color.
	 */
	private void applyToolbarTheme(int fontColor) {
		// -1 selects the toolbar theme's text color. If there is no toolbar theme, textColor keeps
		// its previous value.
		if (fontColor == -1) {
			int themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				fontColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeResId));
				textColor = fontColor;
			}
		}
		else {
			textColor = fontColor;
		}

		themedColor = textColor;
		int themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			themedColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeResId), textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds the intent to start SetRingtoneService
	 * @param listPosition The track's position in the list.
	 * @param ringtoneType The type of sound to set (RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM)
	 */
	private void setRingtoneFromTrack(int listPosition, int ringtoneType) {
		String sdCardState = Environment.getExternalStorageState();

		// Setting any sound requires mounted external storage.
		if (Environment.MEDIA_MOUNTED.equals(sdCardState) == false) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem listAudioItem = null;
		if (playlist != null) {
			listAudioItem = playlist.isValidIndex(listPosition) ? playlist.getItem(listPosition) : null;
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (listAudioItem != null) {
			if (listAudioItem.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				return;
			}

			// A ringtone needs telephony. Notification and alarm sounds do not.
			if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", listAudioItem);
			intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
		else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Sets a sound from a track once storage permission is granted, asking for it if needed.
	 * @param type The context menu type of the sound to set.
	 * @param index The index of the track to use.
	 */
	private void setRingtoneWithPermission(int type, int index) {
		// Check for storage access
		pendingRequestCode = type;
		pendingRequestIndex = index;
		int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Radio257245.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
								break;
						}
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			return;
		}

		// Already have permissions
		switch (type) {
			case CM_RINGTONE:
				setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case CM_NOTIFICATION_SOUND:
				setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case CM_ALARM_SOUND:
				setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
				break;
		}

		// The sound was set directly, so nothing remains pending.
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Displays a permission dialog with yes and no buttons
	 * @param message The message to display.
	 * @param listener The button click listener.
	 * @param cancelListener The cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the "which" argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Requests permission to change system settings.
	 * @param type The type of sound we're trying to set.
	 * @param itemIndex The selected item to set.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemIndex) {
		pendingRequestCode = type;
		pendingRequestIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// User wants to go now
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the write-settings screen for this app itself.
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
						startActivityForResult(intent, PERMISSION_REQUEST_CHANGE_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		});
	}

	/**
	 * Builds the string to display for album + artist.
	 */
	private String buildNowPlayingText(AudioItem nowPlayingItem) {
		// Builds "title (album, artist, year)" from whichever parts are present, then wraps it in
		// the listening_to string. For example, title "Song", artist "B" and year "1999" give
		// "Song (B, 1999)". With no title, the uri is used alone.
		String nowPlayingText = "";
		if (nowPlayingItem != null) {
			String title = nowPlayingItem.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String album = nowPlayingItem.album;
				String artist = nowPlayingItem.artist;
				String year = nowPlayingItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";

					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}
				// A shareable uri is appended after a space.
				if (nowPlayingItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += nowPlayingItem.uri;
				}
			}
			else {
				nowPlayingText = nowPlayingItem.uri != null && nowPlayingItem.uri.length() > 0 ?
						nowPlayingItem.uri : "";
			}
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}

	}

	/**
	 * Displays a toast on the UI.
	 * @param text The toast text to display.
	 */
	private void showToast(String text) {
		// A null or empty text shows nothing. One Toast is reused, so a rapid change replaces the
		// text instead of queueing another toast.
		if (text == null || text.length() == 0) return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * The updater reschedules itself every 1000 ms only while the service is playing. A position
	 * of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;

			if (seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				// Just update the time text
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					setTimeText("0:00");
				}

				// With no seek bar, the loop is posted on the time view instead.
				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * The mode goes to both this playlist and the service's playlist, and is persisted by its enum
	 * name.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;

		if (audioService != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
				audioPlaylist.shuffleMode = mode;
		}

		// Player preferences are kept in a file with a fixed name, separate from the activity's
		// own preferences.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before this returns.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service is told first, then this playlist, then the preference file.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}


		if (message != null && message.length() > 0)
			showToast(message);
	}

	private int lastRotation = -1;
	/**
	 * Shows the track info dialog for the current track with specified metadata
	 * @param item The AudioItem for which to get track info.
	 * @param streamInfo The metadata returned, or null if there is none.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// Pending state is cleared before posting, so late callbacks from the same request are
		// ignored.
		pendingTask = null;
		pendingTrack = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					StringBuilder builder = new StringBuilder();

					String newLine = System.getProperty("line.separator");
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// A non-zero streamStatus is shown as online.
						builder.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
						builder.append(newLine);
						builder.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));

					}
					else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = builder.toString();

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Checks whether or not the specified html url is the bad one returned last.
	 * @param html
	 * @return
	 */
	private boolean isNewHtml(final String html) {
		// A null uri counts as not new, so no fetch is made for it.
		if (html == null || html.equals(lastBadHtml)) return false;
		return true;
	}

	/**
	 * The Handler binds to the looper of the thread that constructs the activity (the main
	 * thread), so posted work runs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Requests that the PlaylistManager load the saved playlist.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.action.LOAD", null, this, Radio257245_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257245_playlist.json");
		// The age limit is sent as a long in milliseconds.
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void setTrackTitle(String text) {
		// The text is kept in statusText so it can be saved and restored across recreation.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Gets the given ringtone type's name. Used in toasts and error messages.
	 * @param ringtoneType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 * @return The type's display name.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		String typeName = getString(stringResId);
		return typeName;
	}

	/**
	 * Gets the analytics event name of this activity type.
	 * @return
	 */
	static private String getAnalyticsEventName() {
		String tableName = "Radio";
		// This yields "radio_event".
		String eventName = tableName.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Starts the playlist service to expand the playlist now.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257245_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio257245/radio_playlist_964542_661033_257245";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = this.getClass().getName();

		// The manager expands into the current playlist, so that playlist must be set before the
		// service starts.
		Radio257245_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257245_track_files);
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257245_track_titles);
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257245_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257245_track_types);
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257245_playlist.json");
		// The manager saves the list itself once expansion finishes.
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Show refresh progress
		updateRefreshItem();
	}

	/**
	 * Refreshes the recycler playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		//
		// Build the playlist
		//
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once. Later refreshes only swap the playlist into it.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257245));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore previous scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing saved position scrolls to the top (0).
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}


		//
		// Auto-play if requested
		//
		if (playlist != null && audioService != null) {

			if (pendingAutoPlayIndex >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Operator precedence groups this as "stopped, or (paused and on a different
				// playlist)". Auto-play therefore never interrupts a paused track from this same
				// playlist, and never interrupts anything that is playing.
				if (audioService.isStopped() || audioService.isPaused() && isSamePlaylist == false) {
					playTrack(pendingAutoPlayIndex);
				}
				// Both auto-play flags are cleared even when nothing was played, so a launch
				// request fires at most once.
				pendingAutoPlayIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && isSamePlaylist == false) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPlayerPreferences() {
		SharedPreferences preferences =
				getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);

		return preferences;
	}

	/**
	 * Gets the playlist shuffle mode
	 * @return The desired mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPlayerPreferences();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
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
	 * Gets the playlist repeat mode
	 * @return The mode.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		// Always returns OFF.
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track if the playlists match.
	 * @param newPlaylist The playlist to give to the service.
	 */
	private void syncMediaServicePlaylist(Playlist newPlaylist) {
		// This does nothing until both the service and the new list exist.
		if (audioService == null || newPlaylist == null) return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.ensureInitialized();
			// If the service's list differs from the new one, the service keeps its own list and
			// is not touched. If it is the same list in another instance, the service's current
			// track is carried over.
			if (servicePlaylist.matches(playlist) == false) {
				if (servicePlaylist.isSameAs(newPlaylist) == false) {
					return;
				}
				// The service's index is used only when it still points at the item the service
				// reports as current. Otherwise the item is looked up in the new list, first by
				// identity and then by uri.
				int trackIndex = servicePlaylist.getCurrentIndex();
				if (trackIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						trackIndex = newPlaylist.indexOf(currentItem);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {
						trackIndex = -1;
					}
				}
				// An index of -1, or one outside the new list, leaves the new list's current index
				// unchanged.
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}
			// The new list takes over the service's playback state, so the row markers match what
			// is actually playing.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Saves the list index and the state of the current playlist.
	 */
	private void savePlaylistState() {
		// Save the main playlist position
		int listIndex = 0;
		if (layoutManager != null) {
			// The first fully visible row is saved. NO_POSITION falls back to 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem != RecyclerView.NO_POSITION) {
				listIndex = firstVisibleItem;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * Checks whether or not the current playlist is the one being used by the media service
	 * @return true if it is.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Checks whether the given cached file exists.
	 * @param fileName The cached file's name.
	 * @return true if the file exists.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Saves the expanded playlist to storage.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev661033.app964542.Radio257245.PlaylistManager.action.SAVE", null, this, Radio257245_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257245_playlist.json");
		// The manager saves whatever list is current, so this one is set before the save starts.
		Radio257245_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M, apps can always write system settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		boolean result = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}


	/**
	 * Starts playing the track at the given list position.
	 * @param listPosition The track's position in the list.
	 */
	private void playTrack(int listPosition) {
		Intent intent;

		// The current index moves even if nothing can be played below.
		if (playlist != null)
			playlist.setCurrentIndex(listPosition);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Without an adapter, or without a bound service, nothing plays.
		AudioItem nowPlayingItem = adapter != null ? adapter.getItem(listPosition) : null;

		if (nowPlayingItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", listPosition);
			startService(intent);

			// Dropping the cached title view makes refreshPlaybackUi rewrite the title.
			trackTitleView = null;

			// Bind to the service if not bound
			if (serviceBound == false) {
				serviceBinding = true;
				// The bind uses the play intent, and auto-play follows in onServiceConnected.
				bindService(intent, playlistConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}

	}

	private void refreshPlaybackUi() {
		if (audioService == null || isPlayingCurrentPlaylist() == false) return;

		// Set the track title
		if (audioService.hasTrack()) {
			// The title is rewritten only when the view is not cached.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			int currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				setTimeText(TimeFormatter.format(currentPosition));
			}
			else {
				setTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
					// This starts the one-second progress loop.
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
		else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while audio plays from this activity's list. Play shows in every other
		// case.
		boolean audioPlayingNow = isPlaying && isPlayingCurrentPlaylist();

		// Toggle play/pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(audioPlayingNow ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (audioPlayingNow) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			//
			// Restore seek position and progress if audio is playing
			//
			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkAnimator != null) blinkAnimator.start();
			}

			// Sync the service's playlist with the current playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, is given this activity's list. A
				// service already holding the same list keeps its instance, and the activity
				// adopts it so both share the current index and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play waits for the bind, because playTrack needs audioService. An explicit
				// index wins over the plain auto-play flag, which starts at track 0.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && playlist.isSameAs(audioService.getPlaylist()) == false;
				if (pendingAutoPlayIndex >= 0) {
					if (canAutoPlay) playTrack(pendingAutoPlayIndex);
					pendingAutoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The shared and per-activity cache file names are set as soon as the cache service
			// connects.
			cacheService.switchCache("audio_cache.dat");
			cacheService.prefetchCache("Radio257245_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else {
			// With no menu yet, the request is remembered so onCreateOptionsMenu starts the
			// spinner later.
			refreshInProgress = true;
		}
	}

	/**
	 * The activity field must be set before execute. The task reads activity state from a
	 * background thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257245 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean isUpdateNeeded = false;

			// Sync the cache state of the playlist's tracks
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean downloadedTracksExist = CacheSettings.isCacheEnabled();
				boolean removeQueuedBecauseDownloadedExist = CacheSettings.isDownloadEnabled();

				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem nowPlayingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The loop stops early once the task is cancelled.
					for (int i = 0, n = activity.playlist.size(); i < n && isCancelled() == false; i++) {
						AudioItem listItem = activity.playlist.getItem(i);

						if (listItem != null) {
							CacheItem cacheItem;
							String uri = listItem.uri;
							boolean isNowPlayingTrack = listItem.isSameAs(nowPlayingItem);

							if (activity.cacheService.isDownloaded(uri)) {
								cacheItem = activity.cacheService.getCacheItem(uri);
								// A track marked cached whose file is gone, or whose storage is
								// unavailable, is unmarked.
								if (cacheItem.cached) {
									boolean fileFound = downloadedTracksExist && activity.cachedFileExists(cacheItem.fileName);
									if (fileFound == false) {
										activity.cacheService.setFlag(uri, false);
										isUpdateNeeded = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = downloadedTracksExist && activity.cachedFileExists(cacheItem.fileName);
									if (fileFound) {
										activity.cacheService.setFlag(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									isUpdateNeeded = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// When auto-resume is enabled, queued downloadable non-stream
								// tracks are queued again.
								if (removeQueuedBecauseDownloadedExist && state == CacheItem.CacheState.QUEUED) {
									if (listItem.isDownloadable() && listItem.type.isLiveStream() == false) {
										activity.cacheService.download(listItem.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a track that is not the
									// current one is reset to STOPPED.
									if (isSamePlaylist == false || isNowPlayingTrack == false) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										isUpdateNeeded = true;
									}
								}
							}

							// Mark the now playing track
							if (isSamePlaylist && isNowPlayingTrack) {
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								}
								else {
									// A current track that is neither playing nor paused keeps its
									// cache state.
									continue;
								}

								activity.cacheService.setStatus(uri, cacheState);
								isUpdateNeeded = true;
							}
						}
					}
				}
				else {
					for (int i = 0, n = activity.playlist.size(); i < n && isCancelled() == false; i++) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String uri = listItem.uri;
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileFound = downloadedTracksExist && activity.cachedFileExists(cacheItem.fileName);
									if (fileFound == false) {
										activity.cacheService.setFlag(uri, false);
										isUpdateNeeded = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = downloadedTracksExist && activity.cachedFileExists(cacheItem.fileName);
									if (fileFound) {
										activity.cacheService.setFlag(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									isUpdateNeeded = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				// playlist but no cache
			}

			return new Boolean(isUpdateNeeded);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Called after background refresh is complete.
		 * @param isUpdateNeeded Returns true if the adapter needs update.
		 */
		@Override
		protected void onPostExecute(Object isUpdateNeeded) {
			boolean doUpdate = ((Boolean) isUpdateNeeded).booleanValue();
			// The rows are redrawn only if the task was not cancelled and some state changed.
			if (isCancelled() == false && doUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//endregion
}
