/*
 * Shows a playlist of radio tracks with play, pause and stop controls, and drives a bound
 * AudioService by sending it action intents while listening for its state through
 * LocalBroadcastManager receivers. The playlist is either built at once from resource arrays or,
 * when those arrays mark it as expandable, loaded or expanded by Radio257287_PlaylistManager,
 * whose result comes back as a broadcast and is then installed in the adapter and handed to the
 * service. onStart binds the service and registers the receivers; onStop saves the playlist file,
 * unbinds and unregisters, so service-dependent actions only work between the two. Per-track
 * context menus set sounds after permission round trips tracked in pendingRequestCode and
 * pendingTrackIndex, fetch track info through background tasks behind a progress dialog, and
 * manage cached downloads.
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
 * Acts as the click listener for the control buttons and as the row and context-menu listener for
 * PlaylistAdapter; audioService is non-null only between onServiceConnected and onDestroy.
 */
public class Radio257287 extends MivorioActivity
		implements	View.OnClickListener,
					PlaylistAdapter.ItemClickListener,
					PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the managed dialogs: showDialog creates each once through onCreateDialog, and every
	 * showDialog call runs onPrepareDialog, which is where the progress dialog starts its fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	//Context menu groups
	private static final int SET_RINGTONE = 1;
	/**
	 * Context menu group ids: onCreateItemContextMenu adds each item with the track position as
	 * its item id, so onContextItemSelected reads the action from the group and the track from the
	 * item id.
	 */
	private static final int SET_NOTIFICATION_SOUND = 2;
	private static final int SET_ALARM_SOUND = 3;
	private static final int SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_ALT = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE_TEMP = 19;

	private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent can be reached for
     * the "material" theme.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    private static String getEventName() {
		// Builds the string "radio_event" by lowercasing the prefix and adding the suffix.
		return "Radio".toLowerCase() + "_event";
	}

	private int toolbarColor;
	/**
	 * Last text written through setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can store it and onCreate can restore it; the receiver compares it with
	 * the no_track string.
	 */
	private String statusText;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set and cleared by cacheConnection; audioCacheService is what the context menu actions
	 * actually test.
	 */
	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Cancelled and dropped in onStop; when its background pass reports a change, the list is
	 * refreshed.
	 */
	private CacheSyncTask cacheSyncTask;

	//Track info popup
	private View trackInfoView;
	/**
	 * Track info dialog contents: showTrackInfo fills them, onPrepareDialog displays them, and
	 * they travel through the saved instance state so a recreated dialog shows the same text and
	 * scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched; while non-null it is saved as a parcelable, and onCreate
	 * treats a restored value as a pending dialog so the playlist load does not wait out the 24
	 * hour age.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Live stream URI compared by isNewBadHtml; a stream whose URI equals it gets empty info at
	 * once instead of a network fetch. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;


	/**
	 * True when the track resource arrays call for the playlist manager; it gates saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; the first of
	 * onServiceConnected or refreshAdapter that sees both a service and a playlist consumes it by
	 * playing track 0.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu
	 * expands the refresh item once it is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; its OK button and cancel both reset it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader playerWatcher;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means the app name resource has not been resolved yet; onCreate resolves it once.
	 */
	int appNameRes = -1;

	/**
	 * Ringtone flow state: 1, 2 and 3 select ringtone, notification and alarm sound, and -1 in
	 * both fields means no request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast so a new message replaces the old one instead of queuing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Menu feature switches: with these values onCreateItemContextMenu adds no ringtone,
	 * notification or alarm items, and only Share appears besides Track info.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAllowed = true;

	/**
	 * Builds share text from an item's title, album, artist and year, wrapped in the listening_to
	 * format. For title "Song", no album, artist "Band", year "1999" it gives "Song (Band, 1999)"
	 * before formatting; a null item formats an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only fields that are non-null and non-empty enter the parentheses, joined by ",
				// " in album, artist, year order; with none of them the title stays bare.
				if (hasAlbum || hasArtist || hasYear) {
					String fullTitle = title + " (";
					if (hasAlbum) {
						fullTitle += album;
						if (hasArtist) {
							fullTitle += ", " + artist;
						}
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasArtist) {
						fullTitle += artist;
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasYear) {
						fullTitle += year;
					}

					fullTitle += ")";
					title = fullTitle;
				}

				// A shareable URI is appended after one space, so "Song (Band)" becomes "Song
				// (Band) " followed by the URI.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		// The code and index are stored because the permission result callback does not carry the
		// track. Every path that ends the request resets both to -1.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// When storage write access is already granted the sound is set at once and the pending
		// state cleared; otherwise the request continues through a rationale dialog or a direct
		// request.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The dialog's OK button requests the permission using pendingRequestCode as read at
			// click time; Cancel and dismissal end the request by clearing both pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio257287.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				// The result comes back to onRequestPermissionsResult under the same request code,
				// which maps 1, 2 and 3 to the same sound types as below.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Codes 1, 2 and 3 match the SET_RINGTONE, SET_NOTIFICATION_SOUND and SET_ALARM_SOUND
			// groups; any other code sets nothing but still clears the pending state.
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age
	 * in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.action.LOAD", null,
				this, Radio257287_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257287_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * From Android M on, changing system sounds needs an explicit user grant; below M this returns
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Returns false only when the telephony manager exists and reports PHONE_TYPE_NONE; a null
	 * manager counts as having telephony. It hides the ringtone item and refuses to set a
	 * ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Receives the fetch result from a metadata task listener and does all UI work inside a
	 * Runnable posted to handler. Clearing metadataTask and pendingTrackInfoItem first means a
	 * later save no longer stores the item, so a recreated activity will not refetch.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo metrics) {
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String shoutcastText;
					// StreamInfo.empty() is compared by reference and marks a stream with no data;
					// in that case, or for null, only the item title is shown and the shoutcast
					// section stays empty.
					if (metrics != null && metrics != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");
						// The song title goes below the item title after a blank line, e.g.
						// "Station", separator, separator, "Now Playing".
						if (metrics.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + separator + separator + metrics.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// A non-zero status reads as online; the listener counts and bitrate fill
						// the remaining lines, one per separator.
						shoutcastText = getString(metrics.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, metrics.currentListeners, metrics.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, metrics.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, metrics.maxListeners) + separator +
								getString(R.string.metadata_bitrate, metrics.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						shoutcastText = "";
					}

					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are emptied so onPrepareDialog hides those sections,
					// and the scroll offset returns to the top for the new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which can be separate
	 * objects, then stores the enum name under PLAYLIST_MODE, which getPlaybackOrder reads back. A
	 * null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPlayerPrefs();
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
	 * Sets the mode through the service and on the local playlist, stores the enum name under
	 * REPEAT_MODE, and shows the message when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPlayerPrefs();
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

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; the cancel
	 * listener covers Back and touches outside the dialog.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Returns false for a null URI and for the URI stored in lastBadHtml; a non-null URI is new
	 * while lastBadHtml is null.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257287_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen opened by
	 * requestWriteSettingsThenSet. The grant is checked directly rather than through resultCode;
	 * if it was given and a request is still pending, setRingtoneWithPermission continues with the
	 * storage permission step, otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			break;
		}

		// super still receives every result, including the write-settings one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop act only while the service is bound; previous and next go through the
	 * service only when it is playing this playlist, and otherwise just move the local index and
	 * redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist before the play intent, and the intent
					// carries the playlist's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());

					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// Without the service on this playlist, only the highlighted row moves;
						// playback is not touched.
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
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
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
				// The toggle reads getPlaybackOrder, so the stored preference decides the current
				// state before the playlist's own field does.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// null mode counts as OFF, so the first tap always selects ONE_TRACK.
				Playlist.RepeatMode requestedMode = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (requestedMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used to register and unregister all three receivers in onStart and onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257287_activity_title);

		// Inflates the control bar into the stub; with NO_ID as the inflated id the inflated root
		// keeps its own layout id, and the control buttons are looked up only after this.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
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

		// The layout must contain the recycler; the calls that follow dereference it without a
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		// Recover states.
		boolean hasIntent = false;
		// A dialog that was showing or a fetch that was in progress both count as pending track
		// info, which changes the allowed playlist age below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored item lets the system's recreated progress dialog run onPrepareDialog
			// again and restart the fetch for the same track.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The title is restored only when one was saved, so a null status leaves the layout's
			// text in place.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null) {
				// AutoPlayTrack is read only on a fresh start; -1 means no track was requested,
				// and after recreation the old value is not applied again.
				autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			hasIntent = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a launch from the launcher gives true; a launch from a notification or a
		// recreation after rotation gives false.
		autoPlayPending = (savedInstanceState == null && !hasIntent);

		//Load the playlist only if one wasn't being expanded when the activity was interrupted.
		if (!Radio257287_PlaylistManager.isLoading(this)) {
			// The resource arrays decide whether the manager has to build the playlist; when it
			// does, the refresh action is needed and the saved playlist is loaded.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257287_track_types,
					R.array.Radio257287_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				long interval;
				// Pending track info passes a maximum age of 0; otherwise 86,400,000 ms, that is
				// 24 × 60 × 60 × 1000.
				if (showingTrackInfo ||
					trackInfoPending) {
					interval = 0;
				} else {
					interval = 24 * 60 * 60 * 1000L; //24 hours in milliseconds
				}

				loadPlaylist(interval);
			}
			else {
				// Non-expandable case: the playlist is built here at once from the resource arrays
				// with the stored shuffle order, repeat off and the class name as its id, and
				// refreshAdapter installs it.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio257287/radio_playlist_964542_661033_257287";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio257287_track_files,
						R.array.Radio257287_track_titles,
						R.array.Radio257287_track_descriptions,
						R.array.Radio257287_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();

				refreshAdapter();
			}
		}
		else {
			// The manager is already loading, so no new request is sent; on a fresh start the
			// flags are recomputed, while after recreation they come from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable	= Playlist.isExpandable(this,
										R.array.Radio257287_track_types,
										R.array.Radio257287_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the manager is expanding, the refresh spinner is requested; when the menu does
			// not exist yet it is deferred through startProgressWhenReady.
			if (Radio257287_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout campaignLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, campaignLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyColorTheme take the primary color from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * The track info view is kept in trackInfoView because onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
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

			case DIALOG_TRACK_INFO_PROGRESS:
				// Cancelling the progress dialog stops the running task and removes the dialog, so
				// the next request builds a fresh dialog and fetches again.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return progress;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set by onCreateItemContextMenu; -1 is left to the
		// superclass.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case SET_RINGTONE:
				if (ringtoneEnabled) {
					// Setting a sound first needs write-settings access; without it the user is
					// sent to the system screen and onActivityResult resumes with the stored code
					// and index.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, id);
					} else {
						requestWriteSettingsThenSet(1, id);
					}
					return true;
				}
				break;

			case SET_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, id);
					} else {
						requestWriteSettingsThenSet(2, id);
					}
					return true;
				}
				break;

			case SET_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, id);
					} else {
						requestWriteSettingsThenSet(3, id);
					}
					return true;
				}
				break;

			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					// Only the item is stored here; showDialog runs onPrepareDialog, which reads
					// pendingTrackInfoItem and chooses the fetch task.
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			case SHARE:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							// Share text for the pressed row comes from getNowPlayingText; an
							// empty result falls back to the app name.
							String text = getNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameRes));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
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

			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_ALT:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					// Only downloadable items that are not live streams are offered this path;
					// other items fall through to the final return.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						final int requestCode = IdGenerator.next();
						final int trackIndex = id;

						final Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						//Service to play the file when the download completes.
						Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null) {
							serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}

						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
								Radio257287_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty())
							serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);

						//Pending intent that lets the service load the playlist.
						Intent loadIntent = Radio257287_PlaylistManager.createLoadIntent(this, "Radio257287_playlist.json");
						// The two PendingIntents take separate request codes from
						// IdGenerator.next(); PendingIntents whose intents differ only in extras
						// are matched as the same unless their request codes differ.
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										loadIntent,
										0));

						PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (playIntent != null) {
							// With the cache service bound, the download is queued with the play
							// intent directly; otherwise an explicit DOWNLOAD intent on the
							// application context carries the URI, autoplay flag and play intent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri,
										false,
										true,
										playIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Bound cache service: download in-process; unbound: start the cache
						// service with a DOWNLOAD intent and autoplay off.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
							return true;
						}

						final Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
						startService(serviceIntent);
						return true;
					}
				}
				break;

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling works only while the cache service is bound; otherwise the item falls
				// through to the final return.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			case CONTEXT_MENU_DELETE_TEMP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
							return true;
						}
						final Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
						startService(serviceIntent);
						return true;
					}
				}
				break;

			case CONTEXT_MENU_PAUSE:
				// Pause, stop and reset act on the service only when it holds this playlist and
				// this row is its current track, so acting on one row never touches another
				// track's playback.
				if (audioService != null && playlist != null) {
					boolean same = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (same) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(serviceIntent);
						return true;
					}
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					boolean same = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (same) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(serviceIntent);
						return true;
					}
				}
				break;

			case CONTEXT_MENU_RESET:
				if (audioService != null && playlist != null) {
					boolean styleChanged = false;
					boolean same = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (same) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The same track also has its playback position reset; in both branches
						// the stored cache progress for the row's URI goes back to 0.
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}
						styleChanged = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
							styleChanged = true;
						}
					}

					// Every break in this switch reaches the final return true, so a recognised
					// group is reported as handled even when its conditions fail.
					if (styleChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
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
	 * Share is pinned to the toolbar when allowed, and the refresh item is kept only while
	 * needRefreshAction is set; a spinner request made before the menu existed is carried out
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

    	if (shareAllowed) {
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

    	if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
    	else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the superclass's three-argument overload, passing the inflater and menu back.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout bottomAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, bottomAdLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the task's listener from posting a dialog for a destroyed activity; the
		// service reference is dropped because the unbind already happened in onStop.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that leave handled false, including both shuffle items, also go to the superclass, and
	 * its answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_off:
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

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.share:
				String text = "";
				// When the service has a track, its now-playing text is used unless it is empty or
				// equals the no_track string, and a shareable URI is appended after a space;
				// otherwise the local current item is described.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasShareableUri()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}

				// Example: with no track and no current index the text becomes listening_to filled
				// with the app name.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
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
		super.onPause();

		// Stores the list scroll index and playback state on every pause so refreshAdapter can
		// return to the same row.
		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For track info each section, with its heading and divider line, is
	 * shown only when its string is non-empty; for progress it starts the fetch chosen by the
	 * item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					//Title
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						// A null or empty title shows the track_has_no_title text instead.
						String title = trackInfoTitle;
						if (title == null || title.length() == 0)
							title = getString(R.string.track_has_no_title);
						text.setText(title);
					}

					//Artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					//Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					//Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					//Shoutcast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					//Description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							//Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog's layout pass;
								// scrolling earlier would be undone by layout.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				// Live streams use StreamInfoTask unless their URI is in lastBadHtml, which shows
				// empty info at once; assets use AssetMetadataTask on a descriptor from the
				// assets; everything else uses RemoteMetadataTask.
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					final String uri = audioItem.uri;
					if (audioItem.type.isLiveStream()) {
						if (isNewBadHtml(uri)) {
							pendingTrackInfoItem = audioItem;
							TrackInfoTaskListener listener = new TrackInfoTaskListener() {
								@Override
								public void onTrackInfo(StreamInfo result) {
									showTrackInfo(audioItem, result);
								}
							};

							StreamInfoTask streamTask = new StreamInfoTask(listener);
							metadataTask = streamTask;
							streamTask.execute(new String[]{uri});
							return;
						} else {
							showTrackInfo(audioItem, StreamInfo.empty());
							return;
						}
					}

					pendingTrackInfoItem = audioItem;
					TrackInfoTaskListener listener = new TrackInfoTaskListener() {
						@Override
						public void onTrackInfo(StreamInfo result) {
							showTrackInfo(audioItem, result);
						}
					};

					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						metadataTask = assetTask;
						try {
							// The asset path is prefixed with the playlist folder when one is set,
							// e.g. folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
							String fileName = uri;
							String mainFolder = playlist != null ? playlist.folder : null;
							if (mainFolder != null && !"".equals(mainFolder)) {
								fileName = mainFolder + "/" + fileName;
							}

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										showToast(getString(R.string.error_could_not_get_selected_item));
									}
								});
							}
							return;
						}
					}

					RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
					metadataTask = remoteTask;
					remoteTask.execute(new String[]{uri});
				} else {
					// Without an item there is nothing to fetch, so the removal and the
					// no_current_track toast are posted to run after the dialog is shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								showToast(getString(R.string.no_current_track));
							}
						});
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
		switch (requestCode) {
			// Codes 1, 2 and 3 are the ones setRingtoneWithPermission passes; an empty
			// grantResults, which happens when the request is interrupted, counts as refused.
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingTrackIndex is used here because grantResults does not say which track
					// was chosen.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every code, including those passed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After returning to the screen an expandable playlist is refreshed: an EXPANDED status
		// expands again, a SAVED status reloads the file allowing 24 hours of age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio257287_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L); //allowed age is 24 hours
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys here must match those read in onCreate; the scroll offset is read from the live
		// dialog only while it is showing.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Refreshed from the preferences on every start, since the user may have changed it while
		// away.
		streamMode = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested keeps repeated starts from binding twice before the connection
		// arrives; onStop resets both flags after unbinding.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so start and stop stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}


		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Does nothing until the service is bound and playing this playlist; onServiceConnected
		// calls it again.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist file is saved only when the manager is not already saving or expanding, so
		// two writes are not started at once.
		if (playlistExpandable && !Radio257287_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached title view makes updateControls rewrite the title on the next start,
		// since it sets the title only when this field is null.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * -1 for rgb means no swatch; the control bar keeps its color, and the status bar color is
	 * still passed on, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int statusBarRgb) {
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(statusBarRgb);
	}

	/**
	 * Builds the menu for a long-pressed row; an invalid position adds nothing, and Track info
	 * needs a non-null item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item also needs telephony, matching the check setAsSound repeats before
			// setting it.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Negative indexes, such as a row without a position, are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local index, then starts the service's play action for the row's adapter item;
	 * with the service not yet bound, nothing plays and only the index changes.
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
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the title view makes updateControls refresh the title for the new
				// track.
				trackTitleView = null;

				// If the bound flag has dropped, the play intent is also used to bind again;
				// otherwise the controls are refreshed at once.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateControls();
				}
			}
		}
	}

	/**
	 * Stores the request first so onActivityResult can resume it after the system write-settings
	 * screen; Cancel and dismissal drop it.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen for this package; its result comes back under
						// REQUEST_WRITE_SETTINGS_PERMISSION.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private int currentColor = -1 ^ 536870912;
	private int currentThemeColor = -1 ^ 536870912;
	/**
	 * -1 takes the primary color of the toolbar theme; when no theme attribute resolves, the
	 * previous color stays. The color tints the play, pause and stop icons with SRC_IN and colors
	 * the title and time text.
	 */
	private void applyColorTheme(int newColor) {
		if (newColor == -1) {
			int themeAttr = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				newColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeAttr));
				currentColor = newColor;
			}
		}
		else {
			currentColor = newColor;
		}

		// The accent is derived from the theme and the chosen color, falling back to the chosen
		// color itself.
		currentThemeColor = currentColor;
		int themeAttr = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			currentThemeColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeAttr), currentColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(currentColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(currentColor);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(currentColor);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(currentColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * serviceBound reflects an established connection; serviceBindRequested covers the gap between
	 * bindService and onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes from the reference held in the binder; the null checks that follow
			// cover that reference being empty.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateControls(); //update the controls to show the state of the service

			if (audioService != null) {
				// A service already paused on this playlist restarts the blinking time display.
				if (isPlayingPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// A non-empty service playlist that matches this one replaces the local object so both
			// share one index and state; an empty or missing one is replaced by the local
			// playlist; a different non-empty one is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null &&
					servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// The requested track, or track 0 for a fresh launch, plays only when the service
				// is stopped or paused on another playlist, so a paused track of this playlist is
				// not restarted. The request is consumed either way.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !isSamePlaylist)) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !isSamePlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Created on the thread that builds the activity; showTrackInfo and the error paths post UI
	 * work through it.
	 */
	final Handler handler = new Handler();

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service is pointed at its cache files as soon as it connects.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.prefetchCache("Radio257287_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playerWatcher = null;
		}
	};

	//Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time display between visible and invisible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private boolean timeBlinkVisible = false;

	/**
	 * Updates the seek bar and time once per second and reposts itself only while the service is
	 * playing, so it stops on its own after a pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private int autoPlayTrackIndex = -1;

	private int displayRotation = -1;

	/**
	 * Runs only while the service is playing this playlist; it sets the title, time and button
	 * state and starts the one-second updater when playback is running.
	 */
	private void updateControls() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is written only after the cached view has been cleared, which onStop
				// and playTrack do.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes an empty playlist template with the path, stored shuffle order, repeat off and
	 * class id to the manager, then sends the resource array ids; the manager saves after
	 * expanding and answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio257287_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio257287/radio_playlist_964542_661033_257287";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio257287_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257287_track_files);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257287_track_titles);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257287_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257287_track_types);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257287_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * The playlist is handed to the manager's static slot before the SAVE intent is sent.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.action.SAVE", null,
				this, Radio257287_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257287_playlist.json");
		Radio257287_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// Stores the first fully visible row; NO_POSITION, which is -1 for an empty or unlaid
			// list, becomes 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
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

	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored enum name wins; an unknown name makes valueOf throw. Without one, the local
	 * playlist's mode, then the service's, then SEQUENTIAL is used.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		String saved = getPlayerPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode order = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (order == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			order = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return order;
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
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
	 * True only when the service is bound and holds a playlist that isSameAs the local one.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

    /**
     * Reconciles the cache service's records with files on disk and with the service's playback
     * state, returning whether any record changed so onPostExecute can redraw the list. The
     * activity field must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
		Radio257287 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (isPlayingPlaylist) ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					// Each iteration checks for cancellation, so onStop's cancel ends the pass
					// between items.
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isAudioItem = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record flagged cached loses the flag when caching is off or
								// its file name is empty or missing on disk; a DOWNLOADED record
								// with its file present gains the flag, otherwise it goes back to
								// NONE.
								if (cacheItem.cached) {
									if (!(cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
										activity.audioCacheService.setFlag(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									result = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, a queued item that can be downloaded and
								// is not a live stream is started; a PLAYING or STREAMING record
								// that is no longer the current item becomes STOPPED.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!isPlayingPlaylist || !isAudioItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The current item's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlayingPlaylist && isAudioItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else //Service isn't available
				{
					// Without the service only the cached-file checks run; playback states are
					// left unchanged.
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
										activity.audioCacheService.setFlag(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									result = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list redraws only when the task was not cancelled and at least one record
			// changed.
			if (!isCancelled() && ((Boolean)result).booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// Stored before the view lookup so the text survives even when the layout has no title
		// view.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Request code for the write-settings screen, kept apart from the permission codes 1, 2 and 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Ignores every broadcast unless the service is playing this playlist, so another screen's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
			{
				String stage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState name; a missing or unknown value makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stage);
				switch (state) {
					case Playing:
						updateControls();

						updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Stopped:
                        // On stop the seek bar and time return to zero, blinking stops, and the
                        // title is cleared unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
				}

				// The list is redrawn after every state change so rows can show the new playing
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
			{
                if (seekBar != null) {
                    // A missing position extra counts as 0 and shows the time for 0.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while stopped, a title other than
				// no_track is cleared to an empty string.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}

				setTrackTitle(title);
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the track title; a missing message leaves
				// the title unchanged.
				String error = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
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
	 * Applies the manager's load, expand and error results; the loaded playlist is read from the
	 * manager's static slot rather than from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced: the service takes the new
				// playlist when it had none or held one matching the old local playlist.
				boolean byReference = (audioService != null) && (audioService.getPlaylist() == null ||
													audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist loaded = Radio257287_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					// A loaded playlist always starts with repeat off and the stored shuffle
					// order, is reconciled with the service, shown, and saved back to the file.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromService(playlist);

					refreshAdapter();
                    savePlaylistFile();

					if (byReference) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateControls();

					if (audioService != null) {
						if (isPlayingPlaylist()) {
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is built again through expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion follows the load path but skips saving, because the expand request
				// already asked the manager to save.
				boolean byReference = (audioService != null) && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist loaded = Radio257287_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromService(playlist);

					refreshAdapter();

					if (byReference) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev661033.app964542.Radio257287.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						// Only an expansion error stops the spinner; load and save errors leave
						// the screen as it is.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	//Hands a newly loaded playlist to the service, keeping the service's current track where possible.
	private void setPlaylistFromService(Playlist newPlaylist) {
		// Called after the local field already holds newPlaylist. Example: the service plays item
		// X at index 3 of a matching playlist; if index 3 of the service's list is still X that
		// index is kept, otherwise X is looked up in the new playlist by item and then by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				if (!servicePlaylist.matches(playlist)) {
					// A service playlist that is a different playlist altogether is left unchanged
					// and not replaced.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);

							//Does the track exist in the new playlist?
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index not found in the new playlist leaves its current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state so rows show the track as
				// playing or paused.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Sends the item, its folder and the sound type to SetRingtoneService after checking, in
	 * order, that external storage is mounted, the playlist and index are valid, the item is not a
	 * live stream, and telephony exists when a ringtone is requested; each failure shows its own
	 * toast.
	 */
	private void setAsSound(int position, int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
                    } else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
                    }
                } else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
            } else {
                Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
        }

	}

	/**
	 * Creates the adapter once, with this activity as its click and context-menu listener, and
	 * afterwards only swaps its playlist; the list then scrolls to the row saved by
	 * savePlaylistState.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio257287));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play follows the same rule as onServiceConnected; with no service or no playlist
		// the pending request waits for the connection instead.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			else {
				return;
			}

            autoPlayPending = false;
		}
	}

	/**
	 * Expands the refresh item's action view as a progress indicator, or defers that until
	 * onCreateOptionsMenu when the menu is not built yet.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The pause button shows only when playing and the service holds this playlist; the play
	 * button takes the opposite state, so exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = false;
		if (isPlaying && isPlayingPlaylist()) {
			playing = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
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
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
}
