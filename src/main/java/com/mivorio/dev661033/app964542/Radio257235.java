/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it through a PlaylistAdapter
 * in a RecyclerView, and drives playback by binding to AudioService and sending it intents.
 * onStart binds the service and registers three local broadcast receivers, and onStop undoes both,
 * so service and playlist-manager broadcasts are only handled between those two calls. The
 * playlist field is shared by the adapter, the service and the playlist manager. Lists loaded or
 * expanded by the manager come back through PlaylistManagerReceiver, are lined up with the
 * service's current track and handed back to the service. Per-track context menu items carry the
 * track index as their item id and the action as their group id, and lead to playback, cache
 * downloads, track info dialogs or ringtone setting behind permission prompts. Saved instance
 * state keeps the track info dialog text and the refresh-progress flags so a recreated activity
 * can show them again.
 */
package com.mivorio.dev661033.app964542;

import android.annotation.TargetApi;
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
import android.graphics.Color;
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
 * Acts as the click listener for the control buttons and as the row click and row context menu
 * listener for the PlaylistAdapter created in refreshAdapter.
 */
public class Radio257235 extends MivorioActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	public Radio257235() {
	}

	/**
	 * Keeps the controls in step with AudioService broadcasts. Every action is dropped unless the
	 * service is playing the same list as this screen, so updates about another list never touch
	 * these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// We only care about broadcasts from our playlist
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				// valueOf throws if the state extra is missing or is not the name of a
				// PlaybackState constant, so the service must send one of the enum names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// The blinker can stop while the time view is hidden, so each branch that stops it
				// makes the view visible again; otherwise the time could stay invisible after a
				// pause.
				case Stopped:
					resetSeekProgress();
					updatePlayPauseButtons(false);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						// Keep a missing or "no track" status as it is.
					} else {
						setTrackTitle(""); //$NON-NLS-1$
					}
					break;
				// A new track is starting: the title comes from the service, the pause button is
				// shown, and the time restarts at 0:00 before any position broadcast arrives.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrentText("0:00"); //$NON-NLS-1$
					break;
				// While paused the blinker repeatedly toggles the time view, making the elapsed
				// time flash until another state stops it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				// updateNowPlaying also posts progressTask, which keeps polling the position every
				// second while the service plays.
				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so their playing, paused or stopped
				// look matches the service; recyclerView is set in onCreate and is not checked for
				// null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches update the time text from the same extra, which defaults to 0 when
				// absent; only the seek bar update depends on the view being found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrentText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					setTimeCurrentText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
				// A missing or empty now-playing text is shown as the no_track string, so the
				// title line is never blank from this broadcast alone.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Playback has already stopped, so a real status text is cleared.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = ""; //$NON-NLS-1$
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
				// Display the error as notification text.
				String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	/**
	 * Created and registered in onStart, unregistered and set back to null in onStop; null means
	 * no receiver is registered, which lets onStart register it exactly once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Handles results from Radio257235_PlaylistManager. Loaded and expanded lists replace the
	 * playlist field, get this screen's playback order, are lined up with the service and shown; a
	 * failed load falls back to expanding the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.Radio257235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must be worked out before playlist is replaced, because isSameAs() has to
				// compare the service's list with the old one. If the service holds no list, the
				// new one is handed over as well.
				boolean followTrack = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Repeat is reset to OFF for every loaded list, while the shuffle order comes from
				// getPlaybackOrder, which prefers the stored PLAYLIST_MODE preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				// The manager exposes its list through a static getter; when it returns null the
				// broadcast changes nothing.
				Playlist pl = Radio257235_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The field already points at the new list here, so syncPlaylistPosition
					// compares the service's list with it, copies the service's current index and
					// state across, and hands it to the service unless the service holds an
					// unrelated list.
					syncPlaylistPosition(playlist);

					refreshAdapter();

					// The freshly loaded list is written back through the manager's SAVE action,
					// which also stores it in the manager's static slot.
					savePlaylist();

					// followTrack was computed against the old list, so the service switches to
					// the new list only if it had none or was playing this screen's previous list.
					if (followTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// A paused service needs the blinker restarted here, since nothing else starts
					// it when the list is swapped while paused.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev661033.app964542.Radio257235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded from the saved file, so the list is rebuilt from the
				// resource arrays; expandPlaylist also shows the refresh progress.
				expandPlaylist();
			} else if ("com.mivorio.dev661033.app964542.Radio257235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, but without savePlaylist or updateNowPlaying. The
				// refresh progress is hidden afterwards even when the manager returned no list.
				boolean followTrack = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist pl = Radio257235_PlaylistManager.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistPosition(playlist);

					refreshAdapter();

					if (followTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.mivorio.dev661033.app964542.Radio257235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev661033.app964542.Radio257235.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name or valueOf throws. Only a failed
				// expansion ends the refresh progress; load and save errors leave the screen
				// unchanged.
				String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
					switch (pstatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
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
	private PlaylistManagerReceiver playlistManagerReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Registered for the ringtone service's result actions in onStart and released in onStop,
	 * following the same null-means-unregistered rule as the other receivers.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Obtained in onCreate and used by onStart and onStop; LocalBroadcastManager delivers
	 * broadcasts only within this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	// Get an identifying string for analytics events.
	private static String getAnalyticsEventName() {
		// The fixed prefix is lowercased and given a suffix, so the result is always
		// "radio_event".
		String activityClassName = "Radio"; //$NON-NLS-1$
		return activityClassName.toLowerCase() + "_event"; //$NON-NLS-1$
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257235_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio"; //$NON-NLS-1$
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Dialog ids for showDialog and removeDialog: onCreateDialog builds each dialog once and
	 * onPrepareDialog refills it every time it is shown.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Inflated in onCreateDialog for the track info dialog and reused by onPrepareDialog to fill
	 * its fields and by onSaveInstanceState to read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog should be on screen; OK and cancel clear it, and it is
	 * saved so a recreated activity can show the dialog again.
	 */
	boolean showingTrackInfo;

	/**
	 * The text shown in the track info dialog. onPrepareDialog hides a whole section when its
	 * value is null or empty, and onSaveInstanceState saves every value.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is saved as a Parcelable so onCreate can tell a
	 * fetch was under way, and it is cleared once the result or an error arrives.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isNewHtml treats a uri equal to this value as already seen; it is restored from the saved
	 * state in onCreate and written back in onSaveInstanceState.
	 */
	volatile String lastBadHtml;

	/**
	 * Fetch callbacks call this; the work is posted to the handler, which was created on the
	 * thread that built the activity, so the dialog calls run there. It clears the pending fetch,
	 * drops the progress dialog, and fills the info fields from the stream data before showing the
	 * info dialog.
	 */
	private void showTrackInfoDialog(AudioItem item, StreamInfo streamInfo) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// StreamInfo.empty() is compared by reference and handled like null: the title
				// alone is shown and the stream section stays hidden.
				if (streamInfo != null && streamInfo != StreamInfo.empty()) {
					String eol = System.getProperty("line.separator"); //$NON-NLS-1$
					// With a song title the two are joined by a blank line; for example, title
					// Jazz and song Blue give Jazz, the line separator twice, then Blue.
					if (streamInfo.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + eol + eol + streamInfo.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					StringBuilder sb = new StringBuilder();
					// A non-zero status counts as online. Each line after it is a formatted string
					// resource filled with the listener counts and bitrate, joined by the platform
					// line separator.
					sb.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
					sb.append(eol);
					sb.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
					sb.append(eol);
					sb.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
					sb.append(eol);
					sb.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
					sb.append(eol);
					sb.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
					trackInfoShoutcast = sb.toString();
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = ""; //$NON-NLS-1$
				}
				// Live streams carry no artist, album or year here, so those sections are cleared
				// and hidden; only the item's own description is kept.
				trackInfoArtist = ""; //$NON-NLS-1$
				trackInfoAlbum = ""; //$NON-NLS-1$
				trackInfoYear = ""; //$NON-NLS-1$
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_SHOW_TRACK_INFO);
				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml; while lastBadHtml is null
	 * every non-null uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * True when the resource arrays call for a list built by the playlist manager. It decides
	 * whether onCreate loads through the manager, whether onRestart reloads, and whether onStop
	 * saves.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh instance not launched from a notification; playing track 0 on start is
	 * tried once and the flag is then cleared.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingConfig;

	/**
	 * -1 means the app name's string resource has not been read yet. onCreate fills it in once.
	 */
	int appNameRes = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onCreateOptionsMenu when the refresh item is kept, otherwise null; updateRefreshState
	 * defers its progress while this is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress must be shown once the options menu exists. It is saved
	 * across recreation and cleared when the progress is shown or hidden.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable lists
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Hold a ringtone request while permission dialogs or the system write-settings screen are
	 * open; -1 means none. Every path that finishes, whether granted, refused or cancelled, resets
	 * both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * One Toast is reused so that quick repeated messages replace its text rather than queueing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * The last text passed to setTrackTitle. It is compared with the no_track string to decide
	 * whether to clear the title, and is saved across recreation.
	 */
	private String statusText;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// Keys for our preferences file
	private static final String PREF_LIST_INDEX = "listIndex"; //$NON-NLS-1$
	/**
	 * savePreferences writes all three to getPreferences(MODE_PRIVATE); refreshAdapter reads only
	 * the list index back to restore the scroll position.
	 */
	private static final String PREF_CURRENT_TRACK = "currentTrack"; //$NON-NLS-1$
	private static final String PREF_PLAYER_STATE = "playerState"; //$NON-NLS-1$

	// Activity state keys
	private static final String KEY_FROM_NOTIFICATION = "fromNotification"; //$NON-NLS-1$
	/**
	 * KEY_FROM_NOTIFICATION and KEY_AUTO_PLAY_TRACK are read as launch intent extras; the other
	 * keys name bundle entries written by onSaveInstanceState and read in onCreate.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo"; //$NON-NLS-1$
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo"; //$NON-NLS-1$
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html"; //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle"; //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist"; //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum"; //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear"; //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast"; //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription"; //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY"; //$NON-NLS-1$
	private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady"; //$NON-NLS-1$
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction"; //$NON-NLS-1$
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable"; //$NON-NLS-1$
	private static final String KEY_STATUS_TEXT = "StatusText"; //$NON-NLS-1$
	private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack"; //$NON-NLS-1$

	private static boolean enabled = true;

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
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
	}

	/**
	 * REQUEST_WRITE_SETTINGS is the activity result code for the system settings screen. Codes 1
	 * to 3 serve both as runtime permission request codes and as the choice between ringtone,
	 * notification and alarm sound.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND = 3;


	/**
	 * On return from the write-settings screen the permission is checked again with
	 * canWriteSettings rather than trusting resultCode. If it is granted, the stored request
	 * continues; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			boolean changeGranted = canWriteSettings();
			if (changeGranted) {
				if (pendingRequestCode != -1 && pendingTrackType != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackType);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackType = -1;
			}
			break;
		default:
			break;
		}
		// The superclass receives every result, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M there is no separate write-settings permission, so the check passes; from M
	 * on, Settings.System.canWrite decides.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * dismissing with back or by touching outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The request is stored before the dialog opens so that onActivityResult can resume it; only
	 * the positive button leaves it pending.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackType) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Ask the user for permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings screen for this app.
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));  //$NON-NLS-1$
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackType = -1;
				}
			});
	}

	/**
	 * Stores the request first. With storage permission already granted it acts at once and clears
	 * the request; otherwise it asks, showing an explanation first when the platform suggests one,
	 * and onRequestPermissionsResult finishes the job with the stored track.
	 */
	private void setSoundWithPermission(int requestCode, int trackType) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE: {
				setAsRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND: {
				setAsRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND: {
				setAsRingtone(trackType, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackType = -1;
			return;
		} else {
			// We need to get permission somehow.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After the explanation the request code passed on is the stored
				// pendingRequestCode, which equals requestCode here, so the result comes back
				// under the same code.
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Radio257235.this,
											new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackType = -1;
							}
						});
				return;
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				return;
			}
		}
	}

	/**
	 * The callback carries no track, so the stored pendingTrackType supplies it. Unknown codes go
	 * to the superclass, and the pending request is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackType = -1;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the cached file exists
	 * on disk; CacheSyncTask uses it to tell whether a download's file is still there.
	 */
	private boolean canSetRingtoneFor(String realFileName) {
		if (audioCacheService != null && realFileName != null && realFileName.length() > 0) {
			String fullPath = audioCacheService.getCachePath(realFileName);
			File cacheFile = new File(fullPath);
			return cacheFile.exists();
		}
		return false;
	}

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * shareAllowed gates the per-track Share entry and its handler; shareMenuEnabled decides
	 * whether the toolbar share item stays in the options menu.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * These views are looked up lazily wherever they are used; onStop sets trackTitleView and
	 * seekBar back to null so the next use finds them again.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Flipped on each blinker tick; the time view is shown when it was true before the flip and
	 * hidden otherwise.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posts run on the thread that constructed it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run flips the time view between visible and invisible, so repeated runs from the
	 * BlinkTimer make the elapsed time flash; does nothing once the view is gone.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() { @Override public void run() {
		if (timeCurrentView != null) {
			if (blinkVisible) {
				timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				timeCurrentView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	}});

	private CacheLoader pendingLoader;

	/**
	 * On connect the cache service is taken from the binder's reference, then switchCache is
	 * called before prefetchCache with their file names.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat"); //$NON-NLS-1$
			audioCacheService.prefetchCache("Radio257235_cache.dat"); //$NON-NLS-1$
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * On connect the display is refreshed and a paused blinker restarted, then the lists are
	 * reconciled and any pending automatic play is tried.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service already holds a different non-empty list it keeps that list; only the
			// auto-play checks below still run.
			if (playlist != null && audioService != null) {
				Playlist loadedPlaylist = audioService.getPlaylist();
				if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
					// No playlist is loaded in the audio service yet, so load ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(loadedPlaylist)) {
					// Use the one that is already in the audio service.
					playlist = loadedPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(loadedPlaylist);
					}
				}
				// An explicit track from the launching intent wins over play-on-start. Both are
				// cleared so automatic play happens at most once. As in refreshAdapter, it plays
				// only when the service is stopped, or paused on a different list.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * serviceBinding turns true when bindService is called and serviceBound when the connection
	 * arrives; onStart checks both so it binds only once, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean serviceBinding = false;

	/**
	 * Polls the service position and reschedules itself every 1000 ms, but only while the service
	 * is playing, so polling stops by itself after a pause or stop.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means none is known, so the time reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrentText("0:00"); //$NON-NLS-1$
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTask, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeCurrentText(TimeFormatter.format(position));
					} else {
						setTimeCurrentText("0:00"); //$NON-NLS-1$
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressTask, 1000);
					}
				}
			}
		}};

	/**
	 * False when either the service or the list is missing; otherwise true only when isSameAs says
	 * the service's list is this screen's list.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean matches = false;
		if (audioService != null && playlist != null) {
			matches =  playlist.isSameAs(audioService.getPlaylist());
		}
		return matches;
	}

	/**
	 * The view is looked up on first use; if the layout has no such view the call does nothing.
	 */
	private void setTimeCurrentText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Puts the seek bar back at 0 and the elapsed time back at 0:00.
	 */
	private void resetSeekProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrentText("0:00"); //$NON-NLS-1$
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the text survives in saved
	 * state.
	 */
	private void setTrackTitle(String text) {
		// Activity could be re-created, so we may need to fetch views again
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Brings the service's playlist in line with the given one before it is handed over.
	private void syncPlaylistPosition(Playlist newPlaylist) {
		// Does nothing without a bound service or a new list. When the service holds no list, the
		// new list is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist loadedPlaylist = audioService.getPlaylist();
			if (loadedPlaylist != null) {
				Playlist.ensureInitialized();
				// While the service's list still matches the field, positions are left alone and
				// only the playback state is copied. A service list unrelated to the new list
				// returns early, so the service keeps its own list.
				if (!loadedPlaylist.matches(playlist)) {
					if (!loadedPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index counts only if it still points at the service's current
					// item. Otherwise that item is looked up in the new list, first with indexOf
					// and then by uri; for example a stream that moved from row 3 to row 5 gives
					// 5.
					int newPosition = loadedPlaylist.getCurrentIndex();
					if (newPosition == -1 || !AudioItem.areSame(loadedPlaylist.getItem(newPosition), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newPosition = newPlaylist.indexOf(currentItem);
							if (newPosition == -1) {
								newPosition = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newPosition = -1;
						}
					}
					// An invalid position, such as -1 when the current item is not in the new
					// list, leaves the new list's own index as it was.
					if (newPlaylist.isValidIndex(newPosition)) {
						newPlaylist.setCurrentIndex(newPosition);
					}
				}
				// The service's playback state is copied onto the new list so its rows show the
				// right state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A swatch of -1 means none is available and the controls keep their background; the title
	 * text color is applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColor(titleTextColor);
	}

	private int themeColor = -536870913;
	private int toolbarTint = -536870913;


	/**
	 * Color.WHITE, as passed from onCreate, means use the primary color of the theme named by the
	 * toolbar_theme attribute; any other color is used as is. With white and no such theme,
	 * themeColor keeps its previous value.
	 */
	private void applyToolbarColor(int primaryColor) {
		if (primaryColor == Color.WHITE) {
			int themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context themedContext = ThemeUtils.loadTheme(this, themeResId);
				primaryColor = ThemeUtils.getPrimaryColor(themedContext);
				themeColor = primaryColor;
			}
		} else {
			themeColor = primaryColor;
		}

		toolbarTint = themeColor;
		int themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context themedContext = ThemeUtils.loadTheme(this, themeResId);
			toolbarTint = ThemeUtils.getAccentColor(themedContext, themeColor);
		}

		// Handle play/pause buttons
		ImageView playView = (ImageView) findViewById(R.id.play);
		// The icons are tinted with SRC_IN, so each keeps only its own shape, filled with
		// themeColor.
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Handle title text
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only a device reporting PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasCellularNetwork() {
		TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyService == null || telephonyService.getPhoneType()  != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * In the per-track context menu the group id picks the action and the item id carries the
	 * track index, as added in onCreateItemContextMenu.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE_TRACK = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;


	/**
	 * The download and playlist groups 11 to 19 are dispatched in onContextItemSelected under the
	 * same rule: group id picks the action, item id gives the track.
	 */
	private static final int MENU_GROUP_DOWNLOAD_SIMPLE = 11;
	private static final int MENU_GROUP_DOWNLOAD_AUTO_PLAY = 12;
	private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
	private static final int MENU_GROUP_DOWNLOAD_PLAY = 14;
	private static final int MENU_GROUP_DOWNLOAD_QUEUE = 15;

	private static final int MENU_GROUP_PLAYLIST_PAUSE = 16;
	private static final int MENU_GROUP_PLAYLIST_STOP = 17;
	private static final int MENU_GROUP_PLAYLIST_RESET_TRACK = 18;
	private static final int MENU_GROUP_PLAYLIST_DELETE = 19;

	/**
	 * Sets up views first, then restores saved state, then reads the launch intent, and only then
	 * loads or builds the playlist, because the load choice depends on the restored flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257235_activity_title);

		// The stub's layout is replaced by the radio controls. With View.NO_ID, the inflated
		// root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is swapped for the radio controls layout; if inflation yields no view, the stub
		// is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons can only be found after the stub is inflated, so this lookup must follow it.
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

		// The layout must contain the recycler; later methods call recyclerView without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		// True when the info dialog was showing or a fetch was under way before recreation; either
		// forces the playlist to be reloaded immediately below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			// The saved title text is put back into the title view at once.
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}
		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// The track extra counts only on a fresh create, so recreating the activity does not
			// play it again. For example, extra 2 on first launch sets autoPlayTrack to 2, which
			// onServiceConnected or refreshAdapter then plays once.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
		}

		// A notification launch, or any recreation, never plays automatically.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the playlist is in the process of loading (from
		// a previous activity instance), don't try to fetch
		// it now.
		if (Radio257235_PlaylistManager.isLoading(this)) {
			// Only a fresh instance works out whether the list is expandable; a recreated one
			// keeps the flags restored above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio257235_track_types,
						R.array.Radio257235_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the manager is still expanding, the refresh progress is shown or deferred until
			// the menu exists.
			if (Radio257235_PlaylistManager.isExpanding(this)) {
				updateRefreshState();
			}
		} else {
			// No load is running, so expandability decides between loading through the manager and
			// building the list here.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio257235_track_types,
					R.array.Radio257235_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload at once while track info is being restored, otherwise accept a copy up to a day old.
				long maxAgeMillis;
				if (showingTrackInfo || trackInfoPending) {
					maxAgeMillis = 0;
				} else {
					maxAgeMillis = 86400000L;
				}
				// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
				// handled by the receiver that onStart registers.
				loadPlaylist(maxAgeMillis);
			} else {
				// A list that needs no expanding is built from the resource arrays right away and
				// shown without waiting for the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio257235/radio_playlist_964542_661033_257235";
				builder = builder.withResources(
						this,
						R.array.Radio257235_track_files,
						R.array.Radio257235_track_titles,
						R.array.Radio257235_track_descriptions,
						R.array.Radio257235_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();

				playlist = builder.build();
				refreshAdapter();
			}
		}


		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Determine the initial screen orientation.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();
		// White triggers the theme lookup in applyToolbarColor, giving the controls their first
		// tint.
		applyToolbarColor(Color.WHITE);
	}

	private int displayRotation = -1;
	/**
	 * -1 means no track was requested; otherwise the index from the launch intent, used once and
	 * then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * A named file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity-private
	 * getPreferences file used for list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE); //$NON-NLS-1$
	}

	/**
	 * Returns the stored PLAYLIST_MODE first, then the current list's mode, then the service's,
	 * and SEQUENTIAL when there is none. A stored name that is not a ShuffleMode makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		SharedPreferences prefs = getPrefs();
		String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null; //$NON-NLS-1$
		// A stored value wins, so a mode saved by setPlaylistMode outlives the current list.
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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
	 * Builds the share text for one item and wraps it in the listening_to string; with no item, or
	 * an item with neither title nor uri, an empty string is passed to the format.
	 */
	private String getListeningText(AudioItem item) {
		String text = ""; //$NON-NLS-1$
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Show information beyond just the title if it's available.
				if (haveAlbum || haveArtist || haveYear) {
					// For example, title Morning with album A and artist B but no year gives
					// "Morning (A, B)"; with only year 1999 it gives "Morning (1999)".
					title += " ("; //$NON-NLS-1$
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist; //$NON-NLS-1$
						}
						if (haveYear) {
							title += ", " + year; //$NON-NLS-1$
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year; //$NON-NLS-1$
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")"; //$NON-NLS-1$
				}
				// A shareable uri is appended after a space, as in "Morning (A, B) " followed by
				// the uri.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " "; //$NON-NLS-1$
					}
					title += item.uri;
				}
				text = title;
			} else {
				// Without a title the item's uri alone is shown.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					// Without a title, show the file/stream location.
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Each control maps to a service action. Prev and next go through the service only when it is
	 * playing this list; otherwise they only move this list's index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			// When buttons are clicked, send the requested action to the audio service.
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// getCurrentIndex can return -1 when no track is current, and that value is
					// passed to the service as is.
					int currentTrack = 0;
					if (playlist != null) {
						currentTrack = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", currentTrack);
					serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// isPlayingThisPlaylist also ensures audioService is not null before it is used on
				// the next line.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
				// toggles between the two.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing list or
				// repeat mode counts as OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateItemContextMenu. -1 goes straight to the
		// superclass.
		int trackIndex = item.getItemId();
		// Handled groups return true even when their guards skip the action, so the menu treats
		// the item as consumed.
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			// With write-settings access the storage check follows at once; otherwise the system
			// screen is opened first and onActivityResult resumes the request.
			case MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE, trackIndex);
					}
				}
				return true;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
				return true;
			case MENU_GROUP_ALARM_SOUND:
				if (alarmAllowed) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND, trackIndex);
					}
				}
				return true;
			case MENU_GROUP_SHARE_TRACK:
				// The share text comes from getListeningText; a missing list or item shows an
				// error toast and nothing is sent.
				if (shareAllowed) {
					Intent intent = null;
					AudioItem picked = null;
					String title = ""; //$NON-NLS-1$
					if (playlist != null) {
						picked = playlist.getItem(trackIndex);
						if (picked != null) {
							title = getListeningText(picked);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain"); //$NON-NLS-1$
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			case MENU_GROUP_TRACK_INFO:
				// pendingTrackItem must be set before showDialog, because onPrepareDialog reads it
				// to start the fetch.
				if (playlist != null) {
					AudioItem picked = playlist.getItem(trackIndex);
					if (picked != null) {
						pendingTrackItem = picked;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case MENU_GROUP_DOWNLOAD_SIMPLE:
				// Live streams and items that cannot be downloaded are skipped. Otherwise a play
				// intent for this track is wrapped in a PendingIntent and passed to the cache
				// service with autoplay on, so playback starts when the download is done.
				if (playlist != null) {
					AudioItem picked = playlist.getItem(trackIndex);
					if (picked != null && picked.isDownloadable() && !picked.type.isLiveStream()) {
						// Fresh request codes from IdGenerator keep each PendingIntent separate;
						// PendingIntents with the same code and an equal intent would otherwise be
						// reused.
						int requestCode = IdGenerator.next();
						Context context = this;
						Playlist pl = playlist;
						String title = picked.title;
						Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, context, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", pl.id);
						}
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257235_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
						}
						// A second PendingIntent reloads the saved playlist file, and it travels
						// inside the play intent.
						Intent loadIntent = Radio257235_PlaylistManager.createLoadIntent(context, "Radio257235_playlist.json");
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
						PendingIntent pending = PendingIntent.getService(context, requestCode, serviceIntent, 0);
						if (pending != null) {
							// With the cache service bound the download is queued directly;
							// otherwise the service is started with a DOWNLOAD intent carrying the
							// same PendingIntent.
							if (audioCacheService != null) {
								boolean autoPlay = true;
								audioCacheService.enqueueDownload(picked.uri, false, autoPlay, pending);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", picked.uri);
								downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pending);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			// Downloads without playing: autoplay is false, and no play intent is attached.
			case MENU_GROUP_DOWNLOAD_AUTO_PLAY:
				if (playlist != null) {
					AudioItem picked = playlist.getItem(trackIndex);
					if (picked != null && picked.isDownloadable() && !picked.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(picked.uri);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", picked.uri);
							serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				return true;
			// Cancelling needs the bound cache service; without it the item is left alone.
			case MENU_GROUP_DOWNLOAD_CANCEL:
				if (playlist != null && audioCacheService != null) {
					AudioItem picked = playlist.getItem(trackIndex);
					if (picked != null) {
						audioCacheService.cancelDownload(picked.uri);
					}
				}
				return true;
			// Both groups play the track right away through playTrack.
			case MENU_GROUP_DOWNLOAD_PLAY:
			case MENU_GROUP_DOWNLOAD_QUEUE:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pauses only when the service plays this list and the chosen row is its current
			// track; any other row does nothing.
			case MENU_GROUP_PLAYLIST_PAUSE:
				if (audioService != null && playlist != null) {
					boolean matches = playlist.isSameAs(audioService.getPlaylist());
					if (matches && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
						return true;
					}
				}
				return true;
			case MENU_GROUP_PLAYLIST_STOP:
				if (audioService != null && playlist != null) {
					boolean matches = playlist.isSameAs(audioService.getPlaylist());
					if (matches && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
						return true;
					}
				}
				return true;
			// For the current track of this list the service position and the cached progress both
			// go back to zero; for any other row only the cached progress is reset, which needs
			// the bound cache service.
			case MENU_GROUP_PLAYLIST_RESET_TRACK:
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					boolean matches = playlist.isSameAs(audioService.getPlaylist());
					if (matches && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							String fileName = playlist.getUri(trackIndex);
							audioCacheService.setProgress(fileName, 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						String fileName = playlist.getUri(trackIndex);
						audioCacheService.setProgress(fileName, 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			// Deletes the cached file directly when the cache service is bound, or through a
			// DELETE intent that starts it.
			case MENU_GROUP_PLAYLIST_DELETE:
				if (playlist != null) {
					AudioItem picked = playlist.getItem(trackIndex);
					if (picked != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(picked.uri);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", picked.uri);
							startService(serviceIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Maps the three RingtoneManager types to their names; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type); //$NON-NLS-1$
		}
		return getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, a list exists, the index is valid, the
	 * item is not a live stream, and, for ringtones only, that the device has a phone. It then
	 * starts SetRingtoneService with the item, the list folder and the type; each failed check
	 * shows its own toast.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else {

			if (playlist != null) {
				AudioItem picked = null;
				if (playlist.isValidIndex(trackIndex)) {
					picked = playlist.getItem(trackIndex);
				}
				if (picked != null) {
					// A live stream can't be used as a sound.
					if (!picked.type.isLiveStream()) {
						// Ringtones are only set on devices with phone service.
						if (hasCellularNetwork() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", picked);
							intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Creates the adapter the first time and later only swaps its list, so the view keeps its
	 * adapter. It then restores the saved scroll position and, if the service is bound, tries any
	 * pending automatic play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			// This activity is passed as the click listener and as the context menu listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257235));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Without a bound service nothing plays and both auto-play flags are kept, so
		// onServiceConnected can still use them.
		if (playlist != null && audioService != null) {
			boolean matches;
			if (autoPlayTrack >= 0) {
				Playlist loadedPlaylist = audioService.getPlaylist();
				matches = playlist.isSameAs(loadedPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				Playlist loadedPlaylist = audioService.getPlaylist();
				matches = playlist.isSameAs(loadedPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			} else {
				// Returns before clearing autoPlayOnStart, so it stays set when no automatic play
				// was pending.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Builds each dialog once per id; the progress dialog's cancel stops the fetch only when a
	 * task is running.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling cancels the task and clears the pending item, so the item is not saved
			// and refetched after recreation.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progress;
		case DIALOG_SHOW_TRACK_INFO:
			// Inflated with a null parent, since the dialog supplies its own.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear the flag so the dialog is not shown again after
						// recreation.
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
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * For the info dialog each section, made of heading, divider and text, is shown only when its
	 * text is non-empty. For the progress dialog it starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				// An empty or missing title falls back to the track_has_no_title string.
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the dialog is laid out;
					// trackInfoScrollY is 0 for a new dialog or the saved offset after recreation.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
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
				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams get listener stats from StreamInfoTask, local assets are read from the
			// asset file, and other items are fetched from their uri.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A uri equal to lastBadHtml skips the fetch and shows the dialog with empty
					// stream data.
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						TrackInfoTaskListener liveListener = new TrackInfoTaskListener() {
							@Override
							public void onTrackInfo(StreamInfo streamInfo) {
								showTrackInfoDialog(item, streamInfo);
							}
						};
						StreamInfoTask task = new StreamInfoTask(liveListener);
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfoDialog(item, StreamInfo.empty());
					}
					return;
				}
				pendingTrackItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// The result clears the pending fetch and replaces the progress dialog
						// with the info dialog; null info gives empty artist, album and year.
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackInfoTitle = item.title;
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = ""; //$NON-NLS-1$
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_SHOW_TRACK_INFO);
					}
				};
				// Asset paths are relative to the list folder; for example folder radio and uri
				// a.mp3 give radio/a.mp3, and a null or empty folder leaves a.mp3.
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					pendingTask = task;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url; //$NON-NLS-1$ //$NON-NLS-2$
						task.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						// openFd failed: the fetch is dropped and the info dialog is shown with
						// the title and description alone, posted because the dialog is still
						// being prepared.
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null) handler.post(new Runnable() { @Override public void run() {
							showTrackInfoDialog(item, null);
						}});
						return;
					}
				}
				// Any other item is read from its uri by RemoteMetadataTask.
				RemoteMetadataTask task = new RemoteMetadataTask(listener);
				pendingTask = task;
				task.execute(item.uri);
			} else {
				// No item is pending, as after a cancelled fetch, so the progress dialog is
				// removed; the removal is posted because the dialog is being prepared right now.
				if (handler != null) handler.post(new Runnable() { @Override public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is enabled, the share item is always shown as an action with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when needed. If progress was requested before the menu
		// existed, it is shown now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				updateRefreshState();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise sets
	 * startProgressPending so onCreateOptionsMenu does it later.
	 */
	private void updateRefreshState() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// Remember to start the progress once the menu item exists.
			pending = true;
		}
		startProgressPending = pending;
	}

	/**
	 * Collapses the refresh action if present and cancels any deferred start, so a later menu
	 * creation does not show it again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * A delayed ad load fills the same contentAdLayout container that onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id) {
		// Only valid indices get a menu; the index becomes each entry's item id, which
		// onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem audioItem = playlist.getItem(id);
			int pos = id;

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone, matching the check in setAsRingtone.
			if (ringtoneAllowed && hasCellularNetwork()) {
				menu.add(MENU_GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE_TRACK, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions are ignored; any other row starts playing at once.
	 */
	@Override
	public final void onItemClick(int pos) {
		if (pos < 0) return;
		playTrack(pos);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Only acts when the service plays this list. The title is set only while trackTitleView is
	 * null, which is the case after playTrack or onStop reset it.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeCurrentText(TimeFormatter.format(position));
				} else {
					setTimeCurrentText("0:00"); //$NON-NLS-1$
				}
				// Each call while playing posts another progressTask run a second later.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressTask, 1000);
				}
			} else {
				setTimeCurrentText("0:00"); //$NON-NLS-1$
			}
			// Update the play/pause state.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The pause button shows only when playing and the service plays this list; for example, the
	 * service playing another list leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playlistPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the list's current index, then plays through the service only when the adapter has an
	 * item at that position and the service is bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			Context context = this;
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
			startService(intent);
			// Setting trackTitleView to null makes the next updateNowPlaying set the title from
			// the service again.
			trackTitleView = null;
			// While unbound it binds with the same play intent; onServiceConnected then refreshes
			// the display.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Updates both this list and the service's list, then stores PLAYLIST_MODE, which
	 * getPlaybackOrder reads back first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playbackOrder, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playbackOrder;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playbackOrder;
		}
		// commit writes synchronously, so the new mode is stored before any later read.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", playbackOrder.name()); //$NON-NLS-1$
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sends the mode to the service and this list and stores REPEAT_MODE; lists loaded or expanded
	 * by the receiver are still given OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name()); //$NON-NLS-1$
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat items count as handled only when a list exists; shuffle items change the mode and
	 * still pass the item to the superclass, as does any unhandled item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			handled = false;
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			handled = false;
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.share:
			handled = true;
			String shareText = ""; //$NON-NLS-1$
			// With a track in the service, its now-playing text and shareable uri are used;
			// otherwise the current row of this list.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					String currentUrl = currentItem.uri;
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentUrl;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Only reached when the list has a current index, so getCurrentItem refers to a
				// real row.
				AudioItem currentItem = playlist.getCurrentItem();
				shareText = getListeningText(currentItem);
			}
			// Falls back to the listening text with the app name so something is always shared.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain"); //$NON-NLS-1$
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			break;
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// Saves the scroll position first, then rebuilds the list through the manager.
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		default:
			handled = false;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		if (handled) {
			return true;
		}
		return false;
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays and then save it; the result
	 * comes back as PLAYLIST_EXPANDED or ERROR, and the refresh progress shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev661033.app964542.Radio257235.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio257235_PlaylistManager.class);

		// The builder here gets only the path, modes and id; the resource array ids travel as
		// intent extras instead.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio257235/radio_playlist_964542_661033_257235";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist pl = builder.build();

		// The built list is placed in the manager's static slot before the service starts.
		Radio257235_PlaylistManager.setLoadedPlaylist(pl);

		// Fill in data
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257235_track_files);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257235_track_titles);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257235_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257235_track_types);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257235_playlist.json");
		// With this extra set, the expanded list is saved too, which is why the EXPANDED branch of
		// the receiver does not call savePlaylist.
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshState();
	}

	/**
	 * Stores the scroll position and this list's state and current index; without a layout manager
	 * nothing is written.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, so the top row is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(PREF_LIST_INDEX, index);
					if (playlist != null) {
						// Assumes the list's playbackState is set, since name() is called on it.
						ed.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * The manager accepts a saved copy no older than maxAgeMillis; 0 forces a fresh load.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev661033.app964542.Radio257235.PlaylistManager.action.LOAD",
				null,
				this,
				Radio257235_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257235_playlist.json");
		// onCreate passes 0 or 86400000 ms, which is 24 × 60 × 60 × 1000, one day; onRestart
		// passes the one-day value.
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * The current list goes into the manager's static slot before SAVE is sent, so the manager
	 * saves this instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev661033.app964542.Radio257235.PlaylistManager.action.SAVE",
				null,
				this,
				Radio257235_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257235_playlist.json");
		// Must come before startService so the list is in place when the save runs.
		Radio257235_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The scroll position is saved every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingConfig = false;
	}

	/**
	 * Set whenever the activity is recreated for a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only expandable lists are refreshed: an EXPANDED status expands again, a SAVED status
	 * reloads a copy up to a day old, and any other status leaves the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio257235_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The item is saved only while a fetch is under way, so onCreate can tell that info was
		// pending.
		if (pendingTrackItem != null) {
			bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		bundle.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
		bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise
		// nothing is stored and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(KEY_START_PROGRESS, startProgressPending);
		bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds to AudioService at most once, registers each receiver once, then refreshes the
	 * now-playing display.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is re-read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// bindService with BIND_AUTO_CREATE creates the service if needed but does not start it;
		// the START action only names the intent.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);

			// Bind to local service.
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
			// An intent with no categories still matches this filter; the category matters only
			// for intents that carry one.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257235.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257235.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257235.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs after the receivers are registered; before the binding connects audioService may be
		// null, and then nothing changes.
		updateNowPlaying();
	}

	/**
	 * Brings cache flags and states in line with the files on disk and with what the service
	 * plays, then redraws the rows if anything changed. The activity field must be set before
	 * execute, because doInBackground reads it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio257235 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			// These activity fields are read from the background thread.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Both settings are read once per run.
				boolean continueRefreshDownloads = CacheSettings.isCacheEnabled();
				boolean autoDownloadCurrent = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null) {
					// Only check items in the cache if we are playing the same playlist.
					boolean audioLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service plays another list, a placeholder from AudioItem.empty()
					// stands in for the current item.
					AudioItem currentAudio = audioLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// The loop checks isCancelled on every pass, so onStop's cancel ends it
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.uri;
							boolean currentlyPlaying = audioItem.isSameAs(currentAudio);
							// Only downloaded items are checked against the disk and the queue.
							if (activity.audioCacheService.isDownloaded(fileName)) {
								CacheItem item = activity.audioCacheService.getCacheItem(fileName);
								// Drop flags and states of downloads whose files are gone.
								if (item.cached) {
									// A cached flag stays only if caching is enabled and the file
									// still exists; otherwise it is cleared.
									if (!(continueRefreshDownloads && activity.canSetRingtoneFor(item.fileName))) {
										activity.audioCacheService.setFlag(fileName, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item that is not flagged gets the flag when its
									// file exists, otherwise its state goes back to NONE.
									if (continueRefreshDownloads && activity.canSetRingtoneFor(item.fileName)) {
										activity.audioCacheService.setFlag(fileName, true);
									} else {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = item.state;
								// Queued downloads start when automatic download is on; items
								// still marked playing or streaming that are not the current track
								// become STOPPED.
								if (autoDownloadCurrent && state == CacheItem.CacheState.QUEUED) {
									// Start a queued download now.
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!audioLoaded || !currentlyPlaying)) {
									activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// This item is what's currently playing, or paused.
							if (audioLoaded && currentlyPlaying) {
								// The current item's state follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused, and unchanged when
								// stopped.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service only the cache flags are checked; continue skips items
					// that need no change, so changed stays false for them.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.uri;
							if (activity.audioCacheService.isDownloaded(fileName)) {
								CacheItem item = activity.audioCacheService.getCacheItem(fileName);
								if (item.cached) {
									if (continueRefreshDownloads && activity.canSetRingtoneFor(item.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(fileName, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (continueRefreshDownloads && activity.canSetRingtoneFor(item.fileName)) {
										activity.audioCacheService.setFlag(fileName, true);
									} else {
										activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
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

		@Override
		protected void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground; the rows are redrawn only if the task
			// was not cancelled and something changed.
			Boolean hasChanged = (Boolean) result;
			if (!isCancelled() && hasChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * onStop cancels it and sets it back to null.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache task, unbinds,
	 * unregisters all three receivers and forgets views so the next start finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving, so two saves of the same file do not
		// overlap.
		if (playlistExpandable && !Radio257235_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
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
		// Setting these to null makes the next use look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels any info fetch and drops the service reference before the superclass tears down the
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	private int toolbarSwatch;

	/**
	 * Set from the binder in audioServiceConnection and cleared in onDestroy; most callers check
	 * it for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
