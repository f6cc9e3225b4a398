/*
 * Runs a radio-style playlist screen that binds to AudioService for playback, shows the tracks in
 * a RecyclerView through PlaylistAdapter, and drives a small play, pause and stop control bar. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved as a JSON file by Radio257297_PlaylistManager, whose results arrive
 * as local broadcasts. onStart binds the service and registers three receivers, and onStop undoes
 * both, so service-dependent code checks audioService for null. Context menu actions set sounds
 * through SetRingtoneService after write-settings and storage permission steps, share track text,
 * manage cached downloads and fetch track info for display in managed dialogs.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row and context-menu listener, so the adapter built in
 * refreshPlaylistView sends row taps to onItemClick and menu creation to onCreateItemContextMenu,
 * and the control buttons wired in onCreate reach onClick.
 */
public class Radio257297 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * Shared helper that isParentReachable asks, passing the key "material".
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/** Dialog ID: display track info. */
	private static final int DIALOG_TRACK_INFO = 2;
	/** Dialog ID: waiting for track info. */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/** Request code: grant "write settings" permission. */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/** Pause between progress updates. */
	private static final long PROGRESS_INTERVAL_MILLISECS = 1000L;
	/** Audio player type used by this activity. */
	private static final int PLAYER_TYPE_STREAM = 3;
	/** Playlist file name. */
	private static final String PLAYLIST_FILE_NAME = "Radio257297_playlist.json";

	/**
	 * Resource ID of the app name, resolved in onCreate when still -1; it feeds the fallback share
	 * text that names the app.
	 */
	int appNameRes = -1;

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * serviceStarting is raised as soon as bindService is called, so onStart and playTrack do not
	 * bind twice while a connection is pending; serviceBound turns true only in
	 * onServiceConnected.
	 */
	private boolean serviceStarting = false;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Gates for the context-menu sound and share actions; nothing in this class changes them after
	 * initialization, so only share starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Track info dialog contents live in fields and are written to the saved state, so
	 * onPrepareDialog can refill the dialog after the activity is recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean shareVisible = true;
	/**
	 * Vertical scroll offset of the track info text, captured in onSaveInstanceState and reapplied
	 * after the dialog lays out.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread; fetch callbacks post their dialog work through
	 * it so the dialogs are touched on that thread.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheSyncTask cacheTask;
	/**
	 * needRefresh keeps the refresh item in the options menu; progressPending remembers a request
	 * to show refresh progress that arrived before the menu existed.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	private boolean progressPending;
	private CacheLoader cacheHandle;

	/**
	 * autoPlayPending asks for track 0 once both the playlist and the service are ready;
	 * autoPlayTrack is a specific track from the launching intent, -1 for none. Whichever of
	 * refreshPlaylistView or onServiceConnected sees both ready first consumes them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * The activity's list; onServiceConnected may swap it for the service's same list, and manager
	 * broadcasts replace it with a loaded or expanded one.
	 */
	private Playlist playlist;
	private int displayRotation = -1;
	private boolean retainingInstance;

	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;

	private Toast toast = null;
	/**
	 * Carry the chosen sound action and track across the permission dialog, the system settings
	 * screen and the permission result; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;

	/**
	 * URI of the last live stream whose info request failed; while a stream's URI equals it,
	 * onPrepareDialog skips the request. Cleared after a successful fetch and saved under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * pendingItem is the track whose info is being fetched and currentTask the running fetch; both
	 * are cleared as soon as a result arrives.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;

	/**
	 * Last text put in the title view, saved with the instance state and compared with the
	 * no_track string by the stop handling.
	 */
	private String statusText;

	/**
	 * Builds share text from a track: title, then the non-empty artist, album and year in
	 * parentheses joined by ", ", then the URI if it is shareable. For title "Song", artist
	 * "Band", no album and year "1999" the description is "Song (Band, 1999)". Without a title
	 * only the URI is used, and a null item leaves the description empty.
	 */
	private String describeItem (AudioItem item) {
		String description = "";

		String title;
		boolean haveTitle;
		if(item != null) {
			title = item.title;
			haveTitle = title != null && title.length() > 0;
		} else {
			haveTitle = false;
			title = "";
		}

		boolean haveArtist, haveAlbum, haveYear;
		if(haveTitle) {
			description += title;

			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			haveArtist = artist != null && artist.length() > 0;
			haveAlbum = album != null && album.length() > 0;
			haveYear = year != null && year.length() > 0;

			if(haveArtist || haveAlbum || haveYear) {

				description += " (";

				if(haveArtist) {
					description += artist;

					if(haveAlbum) {
						description += (", " + album);

						if(haveYear) {
							description += (", " + year);
						}
					} else if(haveYear) {
						description += (", " + year);
					}
				} else if(haveAlbum) {
					description += album;

					if(haveYear) {
						description += (", " + year);
					}
				} else if(haveYear) {
					description += year;
				}

				description += ")";
			}

			// The URI goes after a space, only for items that report a shareable one.
			if(item.hasShareableUri()) {
				if(description.length() > 0) {
					description += " ";
				}

				description += item.uri;
			}

		} else if(item != null) {
			String uri = item.uri;
			if(uri != null && uri.length() > 0) {
				description = item.uri;
			}
		}

		// The description always passes through the listening_to format string, even when it is
		// empty.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Storage step of setting a sound: with write permission already granted it calls setAsSound
	 * at once and clears the pending fields; otherwise it requests the permission, first through
	 * an explanation dialog when the platform suggests one. The action type doubles as the request
	 * code so onRequestPermissionsResult knows which sound to set.
	 */
	private void requestPermissionThenSet (int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED) {

			// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
			switch(type) {
			case 1:
				setAsSound(trackIndex, 1);
				break;
			case 2:
				setAsSound(trackIndex, 2);
				break;
			case 3:
				setAsSound(trackIndex, 4);
				break;
			}

			// Nothing remains pending once the request has been handed to setAsSound.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;

		} else {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio257297.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, pendingRequestCode);
									break;
								// Cancel, any other button and a dismissal all drop the pending
								// request.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {

				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, type);

			}

		}
	}

	/**
	 * Asks Radio257297_PlaylistManager to load the saved JSON playlist with the given maximum age;
	 * callers pass one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0. The outcome returns as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile (long maxAgeInMilliseconds) {
		Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.Radio257297.PlaylistManager.action.LOAD",
				null, this, Radio257297_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(serviceIntent);
	}

	/**
	 * Completes a live-stream info request: clears the task fields at once, then on the handler's
	 * thread removes the progress dialog, fills the track info fields from the stream statistics
	 * and opens DIALOG_TRACK_INFO.
	 */
	private void showTrackInfoAsync(final AudioItem item, final StreamInfo info) {

		currentTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run () {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String trackDescription = "";
					String shoutcast = "";

					// A null info, or the very object StreamInfo.empty() returns, gives a
					// title-only dialog; any other info adds the song title and listener
					// statistics.
					if(info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						if(info.getSongTitle().length() > 0) {
							// Item title and current song title are separated by a blank line, two
							// line separators.
							trackDescription = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackDescription = item.title;
						}

						// Statistics become one line each: online or offline from status != 0,
						// current and unique listeners, peak, maximum, then bitrate with no
						// trailing separator.
						shoutcast += (getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineSeparator);

						shoutcast += (getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + lineSeparator);

						shoutcast += (getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator);

						shoutcast += (getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator);

						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);

					} else {
						trackDescription = item.title;
					}

					trackInfoTitle = trackDescription;
					trackInfoShoutcast = shoutcast;
					// Stream info has no artist, album or year, so those are blanked to hide their
					// sections in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, which may be a
	 * different object, stores it under PLAYLIST_MODE for getPlaylistOrder, and toasts the message
	 * when it is non-empty.
	 */
	private void setPlaybackOrder (Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern for the repeat mode, except that the service is told through setRepeatMode and
	 * the value is stored under REPEAT_MODE.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by its which argument; the
	 * cancel listener covers a dismissal without any button.
	 */
	private void showPermissionDialog (String message,
			DialogInterface.OnClickListener l,
			DialogInterface.OnCancelListener cl) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)
		       .setPositiveButton(android.R.string.ok, l)
		       .setNegativeButton(android.R.string.cancel, l)
		       .setOnCancelListener(cl);

		builder.create().show();
	}

	/**
	 * Shows pause instead of play only when asked to and the service is playing this activity's
	 * list; in every other case play is shown. Both buttons are looked up on first use and cached.
	 */
	private void updatePlayPauseButtons (boolean showPause) {

		if(showPause && isPlayingCurrent()) {
			showPause = true;
		} else {
			showPause = false;
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * cache path the service maps it to.
	 */
	private boolean isCachedFileAvailable (String cacheUri) {
		return audioCacheService != null && cacheUri != null && cacheUri.length() > 0
				&& new File(audioCacheService.getCachePath(cacheUri)).exists();
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml, so a stream whose last info request
	 * failed is not queried again; null never counts as new.
	 */
	private boolean hasNewBadHtml (String uri) {
		boolean newUri;

		if(uri == null) {
			newUri = false;
		} else if(uri.equals(lastBadHtml)) {
			newUri = false;
		} else {
			newUri = true;
		}

		return newUri;
	}

	/**
	 * Write-settings step of setting a sound: explains the need, then opens the system
	 * write-settings screen for this package. onActivityResult with
	 * REQUEST_WRITE_SETTINGS_PERMISSION continues with the stored type and track.
	 */
	private void requestWriteSettingsPermission (final int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/** Makes the service use the given playlist, keeping the current track where possible. */
	private void updateServicePlaylist (Playlist updatedPlaylist) {
		// Nothing happens without a bound service or a new list.
		if(audioService != null && updatedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null) {
				Playlist.ensureInitialized();

				// When the service list does not match the activity's list, the update goes on
				// only if it is the same list as the new one, and the new list's index is then
				// aligned with the item the service is on.
				if(!serviceList.matches(playlist)) {
					if(!serviceList.isSameAs(updatedPlaylist)) {
						return;
					}

					int index = serviceList.getCurrentIndex();

					// The service list's index is trusted only if it points at the item the
					// service reports as current; otherwise that item is searched in the new list,
					// first as an item, then by URI. Example: index -1 with the current item found
					// at 5 makes 5 the new current index.
					if(index == -1 ||
							!AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();

						if(currentItem != null) {
							index = updatedPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = updatedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if(updatedPlaylist.isValidIndex(index)) {
						updatedPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state before it replaces the
				// service's list.
				updatedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = PLAYER_TYPE_STREAM;
		}
	}

	/**
	 * Reuses a single Toast and only changes its text per message; null or empty messages are
	 * ignored.
	 */
	private void showToast (String message) {

		if(message != null && message.length() > 0) {

			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTimeText (String description) {

		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(description);
		}
	}

	/**
	 * Sets primaryColor from the given color or, for -1, from the toolbar theme's primary color,
	 * keeping the previous value when there is no such theme. secondaryColor comes from the
	 * theme's accent, then play, pause and stop are tinted and the title and time text colored
	 * with primaryColor.
	 */
	private void applyTheme (int color) {

		if(color == -1) {
			int theme = ThemeUtils.getThemeAttribute(this,
					R.attr.toolbar_theme);

			if(theme != 0) {
				Context themed = ThemeUtils.loadTheme(this, theme);
				color = ThemeUtils.getPrimaryColor(themed);
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeAttribute(this,
				R.attr.toolbar_theme);

		if(theme != 0) {
			// Use the toolbar as a reference.
			Context themed = ThemeUtils.loadTheme(this, theme);
			secondaryColor = ThemeUtils.getAccentColor(themed, primaryColor);
		}

		ImageView updatedButton;

		updatedButton = (ImageView)findViewById(R.id.play);
		if(updatedButton != null) {
			updatedButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		updatedButton = (ImageView)findViewById(R.id.pause);
		if(updatedButton != null) {
			updatedButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView updatedTextView;

		updatedTextView = (TextView)findViewById(R.id.track_title);
		if(updatedTextView != null) {
			updatedTextView.setTextColor(primaryColor);
		}

		updatedTextView = (TextView)findViewById(R.id.time_current);
		if(updatedTextView != null) {
			updatedTextView.setTextColor(primaryColor);
		}

		updatedButton = (ImageView)findViewById(R.id.stop);
		if(updatedButton != null) {
			updatedButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks and forwards a set-as-sound request to SetRingtoneService; type is 1 ringtone, 2
	 * notification or 4 alarm. It refuses with a long toast when external storage is not mounted,
	 * there is no playlist, the index gives no item, the track is a live stream, or a ringtone is
	 * asked for on a device without telephony.
	 */
	private void setAsSound (int trackIndex, int type) {

		final String state = Environment.getExternalStorageState();

		if(!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if(playlist != null) {
			if(playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		if(item != null) {

			if(item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						soundTypeName(type)), Toast.LENGTH_LONG).show();

				return;
			}

			if(!hasTelephony() && type == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();

				return;
			}

			// The service receives the item, the playlist folder and the sound type; completion is
			// reported by a RINGTONE_SET or ERROR broadcast.
			Intent serviceIntent = new Intent(this, SetRingtoneService.class);
			serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
			serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
			startService(serviceIntent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Also records the text in statusText, so it is saved with the instance state and can be
	 * compared by the receiver.
	 */
	private void setTrackTitle (String description) {

		statusText = description;

		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null) {
			trackTitleView.setText(description);
		}
	}

	/**
	 * Selects the track in the activity's list and asks the service to play it. The item is read
	 * from the adapter, so recyclerView must already exist; without an item or a service reference
	 * nothing is sent. Clearing trackTitleView makes refreshPlaybackUi look the view up and
	 * rewrite the title.
	 */
	private void playTrack (int track) {

		if(playlist != null) {
			playlist.setCurrentIndex(track);
		}

		PlaylistAdapter adapter;
		adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;
		if(adapter != null) {
			item = adapter.getItem(track);
		}

		if(item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_STREAM;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX",
						track);
				startService(serviceIntent);
				trackTitleView = null;
				// If not bound yet, binding with the same intent leads to onServiceConnected,
				// which refreshes the controls.
				if(!serviceBound) {
					serviceStarting = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Maps sound types 1, 2 and 4 to display names for the toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName (int type) {

		int stringId;

		switch(type) {
		case 1:
			stringId = R.string.ringtone;
			break;
		case 2:
			stringId = R.string.notification_sound;
			break;
		case 4:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringId);
	}

	/** Toggles the time display while playback is paused. */
	private BlinkTimer blinker = new BlinkTimer (new Runnable () {
		@Override
		public final void run () {

			// Each tick flips the time view's visibility, with blinkOn holding the next state;
			// nothing happens before currentTimeView has been looked up.
			if(currentTimeView != null) {
				if(blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Shows the service position on the seek bar and time text, and reposts itself every
	 * PROGRESS_INTERVAL_MILLISECS, 1000 ms, only while the service is playing, so it ends on its
	 * own when playback stops. A position of -1 shows "0:00".
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {

				if(seekBar != null) {
					int millis = audioService.getPosition();

					if(millis != -1) {
						seekBar.setProgress(millis);
						setTimeText(TimeFormatter.format(millis));
					} else {
						seekBar.setProgress(millis);
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(this, PROGRESS_INTERVAL_MILLISECS);
					}
				} else {
					int millis = audioService.getPosition();

					if(millis != -1) {
						setTimeText(TimeFormatter.format(millis));
					} else {
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(this, PROGRESS_INTERVAL_MILLISECS);
					}
				}
			}
		}
	};

	private void startBlinking () {
		if(blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops the blinker and forces the time visible, since the last tick may have hidden it;
	 * skipped until currentTimeView exists.
	 */
	private void stopBlinking () {
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the seek bar and time text, looking the seek bar up again because onStop clears the
	 * cached reference.
	 */
	private void resetProgress () {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257297_activity_title);
	}

	/**
	 * Derived from the activity type, giving "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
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
	public String[] getParentClassNamesArray () {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable () {
		return Radio257297.activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
		}
	}

	/**
	 * Continues a sound request after the write-settings screen returns: if writing is now allowed
	 * and both a type and a track are pending, it moves on to the storage permission step;
	 * otherwise the pending request is dropped. The result code is not used, because
	 * canWriteSettings checks the actual state.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {

		switch(requestCode) {
		case REQUEST_WRITE_SETTINGS_PERMISSION:
			if(canWriteSettings()) {
				if(pendingRequestCode != -1) {
					if(pendingTrackIndex != -1) {
						requestPermissionThenSet(pendingRequestCode, pendingTrackIndex);
					}
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands the activity's list to the service and starts its
	 * current index; pause and stop just send actions. Previous and next go through the service
	 * while it plays this list, and otherwise only move the list cursor and redraw the rows.
	 */
	@Override
	public void onClick (View view) {

		if(view == null) {
			return;
		}

		switch(view.getId()) {
		case R.id.play:
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_STREAM;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				// Index 0 is used when there is no playlist.
				int index = 0;
				if(playlist != null) {
					index = playlist.getCurrentIndex();
				}
				serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX",
						index);
				serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE",
						PLAYER_TYPE_STREAM);
				startService(serviceIntent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}

			break;
		case R.id.pause:
			if(audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			break;
		case R.id.stop:
			if(audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			break;
		case R.id.prev:
			if(isPlayingCurrent()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			} else {
				if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

			break;
		case R.id.next:
			if(isPlayingCurrent()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			} else {
				if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

			break;
		case R.id.indicator_shuffle:

			// The current order is read from preferences first, so the toggle follows the last
			// saved choice.
			Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

			break;
		case R.id.indicator_repeat:

			// A missing playlist or repeat mode counts as OFF; taps cycle OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			if(playlist != null && playlist.repeatMode != null) {
				repeatMode = playlist.repeatMode;
			}

			switch(repeatMode) {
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
			}

			break;
		}
	}

	/**
	 * A row tap starts playback of that row; negative positions are ignored.
	 */
	@Override
	public final void onItemClick (int track) {

		if(track < 0) {
			return;
		}

		playTrack(track);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu (ContextMenu menu, int track) {
		if(playlist != null && playlist.isValidIndex(track)) {
			AudioItem item = playlist.getItem(track);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, track, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneAllowed && hasTelephony()) {
				menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationAllowed) {
				menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmAllowed) {
				menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareAllowed) {
				menu.add(4, track, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called when the user selects a contextual menu item.
	 * The group ID identifies the action and the item ID the position in the
	 * playlist of the affected track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// An item ID of -1 belongs to no track, so the superclass handles it.
		int selectedTrack = item.getItemId();

		if(selectedTrack == -1) {
			return super.onContextItemSelected(item);
		}

		int menuId = item.getGroupId();

		switch(menuId) {
		// Sound actions 1 to 3 need write-settings access first, then storage permission; each
		// returns true even when its flag is off, so the selection counts as handled.
		case 1:
			// Set as ringtone.
			if(ringtoneAllowed) {
				if(canWriteSettings()) {
					requestPermissionThenSet(1, selectedTrack);
				} else {
					requestWriteSettingsPermission(1, selectedTrack);
				}
			}

			return true;
		case 2:
			// Set as notification sound.
			if(notificationAllowed) {
				if(canWriteSettings()) {
					requestPermissionThenSet(2, selectedTrack);
				} else {
					requestWriteSettingsPermission(2, selectedTrack);
				}
			}

			return true;
		case 3:
			// Set as alarm sound.
			if(alarmAllowed) {
				if(canWriteSettings()) {
					requestPermissionThenSet(3, selectedTrack);
				} else {
					requestWriteSettingsPermission(3, selectedTrack);
				}
			}

			return true;
		case 4:
			// Share.
			if(shareAllowed) {

				Intent shareIntent = null;

				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedTrack);
					if(audioItem != null) {

						String text = describeItem(audioItem);

						if(text.length() == 0) {
							text = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameRes));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT,
								text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if(shareIntent != null) {
					startActivity(shareIntent);

					return true;
				}
			}

			return true;
		case 6:
			// Track info.
			if(playlist != null) {
				// The item goes into pendingItem and the progress dialog opens; onPrepareDialog
				// then starts the fetch that fits the item's type.
				final AudioItem audioItem = playlist.getItem(selectedTrack);

				if(audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}

			return true;
		// Queues a download that starts playback when done: a PendingIntent to AudioService
		// carries the track, player type, playlist ID, manager prefix, optional title and a second
		// PendingIntent that reloads the playlist file. Request codes come from
		// IdGenerator.next(), since PendingIntents that differ only in extras are matched by
		// request code.
		case 11:
			// Queue download, then play.
			if(playlist != null) {
				final AudioItem audioItem = playlist.getItem(selectedTrack);

				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist currentList = playlist;
					String title = audioItem.title;
					Intent autoplayIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY",
							null, this,
							AudioService.class);
					autoplayIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX",
							selectedTrack);
					autoplayIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE",
							PLAYER_TYPE_STREAM);
					if(currentList != null) {
						autoplayIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
								currentList.id);
					}
					autoplayIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
							Radio257297_PlaylistManager.getActionPrefix());

					if(title != null && !title.isEmpty()) {
						autoplayIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
					}

					Intent reloadIntent = Radio257297_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILE_NAME);
					PendingIntent reloadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
							reloadIntent, 0);

					autoplayIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
							reloadPendingIntent);
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);

					if(pendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();

						return true;
					}

					// The bound cache service takes the request directly; otherwise a DOWNLOAD
					// intent with AUTOPLAY true carries the same PendingIntent.
					if(audioCacheService != null) {
						String fromUri = audioItem.uri;
						audioCacheService.enqueueDownload(fromUri,
								false, true, pendingIntent);
					} else {
						Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						String fromUri = audioItem.uri;

						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI",
								fromUri);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT",
								pendingIntent);

						startService(serviceIntent);
					}

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}

			return true;
		// Downloads at once without autoplay, through the bound cache service or an intent with
		// AUTOPLAY false.
		case 12:
			// Download now.
			if(playlist != null) {
				final AudioItem audioItem = playlist.getItem(selectedTrack);

				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if(audioCacheService != null) {
						String fromUri = audioItem.uri;
						audioCacheService.download(fromUri);
					} else {
						Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						String fromUri = audioItem.uri;

						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI",
								fromUri);
						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);

						startService(serviceIntent);
					}
				}
			}

			return true;
		// Cancelling needs the bound cache service; there is no intent path for it.
		case 13:
			// Cancel download.
			if(playlist != null && audioCacheService != null) {
				final AudioItem audioItem = playlist.getItem(selectedTrack);

				if(audioItem != null) {
					String fromUri = audioItem.uri;

					audioCacheService.cancelDownload(fromUri);
				}
			}

			return true;
		case 14:
		case 15:
			// Play or resume.
			playTrack(selectedTrack);

			analyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only on the row the service is currently playing from this list.
		case 16:
			// Pause.
			if(audioService != null && playlist != null &&
					isPlayingCurrent() &&
					playlist.isCurrentIndex(selectedTrack)) {

				audioService.playerType = PLAYER_TYPE_STREAM;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}

			return true;
		case 17:
			// Stop.
			if(audioService != null && playlist != null &&
					isPlayingCurrent() &&
					playlist.isCurrentIndex(selectedTrack)) {

				audioService.playerType = PLAYER_TYPE_STREAM;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}

			return true;
		// Resets the track's stored cache progress to 0 and, if it is the track now playing, the
		// service position too. The rows are redrawn only when something changed, which needs the
		// cache service unless the track is current.
		case 18:
			// Remove.
			if(playlist != null && audioService != null) {
				boolean changed = false;

				if(isPlayingCurrent() && playlist.isCurrentIndex(selectedTrack)) {
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoPlay(false);

					audioService.resetPosition();

					if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(selectedTrack),
								0);
					}

					changed = true;
				} else if(audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(selectedTrack),
							0);

					changed = true;
				}

				if(changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			return true;
		// Deletes the cached copy through the cache service, or with a DELETE intent when it is
		// not bound.
		case 19:
			// Delete download.
			if(playlist != null) {
				final AudioItem audioItem = playlist.getItem(selectedTrack);

				if(audioItem != null) {
					if(audioCacheService != null) {
						String fromUri = audioItem.uri;
						audioCacheService.deleteCache(fromUri);
					} else {
						Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						String fromUri = audioItem.uri;

						serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI",
								fromUri);

						startService(serviceIntent);
					}
				}
			}

			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the screen: inflates the radio controls into the music_controls stub, wires the
	 * buttons and list, restores dialog and refresh state, reads the autoplay extras, and provides
	 * a playlist either at once or through the playlist manager.
	 */
	@Override
	public void onCreate (Bundle icicle) {
		super.onCreate(icicle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257297_activity_title);

		ViewStub stub =
				(ViewStub)findViewById(R.id.music_controls);

		if(stub != null) {
			// Lazy loading!
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own ID instead of replacing it.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameRes == -1) {
			appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean gettingTrackInfo = false;

		// Restoring comes before the playlist setup so the load below can tell whether a track
		// info dialog is open or being fetched.
		if(icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingItem = icicle.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");

			if(statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = icicle.getBoolean("StartProgressWhenActionReady");
			needRefresh = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null) {
			// AutoPlayTrack is read only on a fresh start, so recreation after a configuration
			// change does not restart a track.
			if(icicle == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
						-1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}

		// Autoplay of track 0 is wanted only on a fresh start that did not come from the
		// notification.
		autoPlayPending = icicle == null && !fromNotification;

		// When the manager is idle the list is either built from resources now or loaded from its
		// file; while the manager is busy, its pending broadcast will deliver the list and only
		// the refresh state is prepared here.
		if(!Radio257297_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio257297_track_types,
					R.array.Radio257297_track_files);
			if(!playlistExpandable) {

				// A non-expandable list is built synchronously from the four resource arrays with
				// the saved shuffle order, repeat off and the class name as its ID.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio257297/radio_playlist_964542_661033_257297";
				builder = builder.withResources(this,
						R.array.Radio257297_track_files,
						R.array.Radio257297_track_titles,
						R.array.Radio257297_track_descriptions,
						R.array.Radio257297_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			} else {
				needRefresh = true;

				// A zero maximum age is passed while track info is shown or being fetched;
				// otherwise a saved file up to one day old, 86,400,000 ms, is accepted.
				loadPlaylistFile(showingTrackInfo || gettingTrackInfo ?
						0L : 24L * 60L * 60L * 1000L);
			}
		} else {
			if(icicle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio257297_track_types,
						R.array.Radio257297_track_files);
				needRefresh = playlistExpandable;
			}
			// While the manager expands, refresh progress is shown; progressPending carries it to
			// the menu if that is not built yet.
			if(Radio257297_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume control buttons will control the audio stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		// Save display rotation
		WindowManager wm = (WindowManager)this.getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if(display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyTheme to take the color from the toolbar theme until onToolbarSwatchReady
		// supplies one.
		applyTheme(-1);
	}

	/**
	 * Creates the track info dialogs when requested.
	 */
	@Override
	protected Dialog onCreateDialog (int id) {
		// Both info dialogs are managed: they are built once here and refilled in onPrepareDialog
		// on every showDialog. Closing the info dialog clears showingTrackInfo so it is not
		// reopened after recreation.
		Dialog dialog;

		switch(id) {
		case DIALOG_TRACK_INFO:
			AlertDialog.Builder builder;
			LayoutInflater inflater;

			inflater = LayoutInflater.from(this);

			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// text views and scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.audio_context_menu_track_info);
			builder.setView(trackInfoView);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick (DialogInterface dialog, int which) {

					showingTrackInfo = false;
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (DialogInterface dialog) {

					showingTrackInfo = false;
				}
			});

			dialog = builder.create();

			break;
		case DIALOG_TRACK_INFO_PROGRESS:

			ProgressDialog progress =
					new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (DialogInterface dialog) {
					// Cancelling while a fetch runs cancels it, clears the fetch fields and
					// removes the dialog so the next showDialog builds a new one; without a task
					// nothing is cleared.
					if(currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

	/**
	 * Share is pinned to the bar with an icon when shareVisible, else removed. Refresh is kept
	 * only when needRefresh and remembered in refreshItem, so show and hide can expand or collapse
	 * it, replaying a progress request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this,
				layout);
	}

	@Override
	protected void onDestroy () {

		// Cancels any running info fetch, clears the pending item and drops the service reference
		// before the activity goes away.
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items not marked handled go on to the superclass, and false is returned if it does not
	 * handle them either. The repeat items act only with a playlist, and the shuffle items set the
	 * order but leave handled false.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = false;

		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

		switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			handled = true;

			break;
		case R.id.stop:

			if(audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}

			handled = true;

			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}

			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}

			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}

			break;
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaybackOrder(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaybackOrder(shuffleMode, null);
			break;
		case R.id.refresh:

			{
				savePlaybackState();
				expandPlaylist();
				handled = true;

				analyticsEventName();
				getActivityTitleForAnalytics();
			}

			break;
		// Share text prefers the service's now-playing text, unless it is the no_track string,
		// plus the current item's shareable URI. Without a track it describes the playlist's
		// current item, and if the text is still empty it names the app.
		case R.id.share:

			{
				String trackInfo = "";

				if(audioService != null && audioService.hasTrack()) {

					String songInfo = audioService.getNowPlayingText();

					if((songInfo != null) && (songInfo.length() > 0) &&
							!songInfo.equals(getString(R.string.no_track))) {

						trackInfo = getString(R.string.listening_to, songInfo);
					}

					AudioItem item2 = audioService.getCurrentItem();

					if(item2 != null) {
						if(item2.hasShareableUri()) {

							if(trackInfo.length() > 0) {
								trackInfo += " ";
							}

							trackInfo += item2.uri;
						}
					}
				} else if(playlist != null) {
					int track = playlist.getCurrentIndex();

					if(track != -1) {
						trackInfo = describeItem(playlist.getCurrentItem());
					}
				}

				if(trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to,
							AppInfo.getAppName(this,
									appNameRes));
				}

				Intent shareIntent = new Intent(
						Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						trackInfo);
				startActivity(shareIntent);
			}

			handled = true;

			break;
		}

		if(!handled) {
			handled = super.onOptionsItemSelected(item);
			if(!handled) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Saves scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause () {

		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the track info fields, or for the progress dialog starts the
	 * fetch for pendingItem. Without a pending item the progress dialog is removed on the next
	 * handler turn, which covers a restore with no fetch left to run.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case DIALOG_TRACK_INFO:

			if(showingTrackInfo) {
				if(trackInfoView != null) {

					TextView updater;
					updater = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(updater != null) {
						// An empty title shows the track_has_no_title text instead.
						if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
							updater.setText(trackInfoTitle);
						} else {
							updater.setText(getString(R.string.track_has_no_title));
						}
					}

					View ui = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					updater = (TextView)trackInfoView.findViewById(R.id.artist_text);

					// Each optional section (artist, album, year, stream statistics, description)
					// hides its heading, divider and text together when its value is null or
					// empty.
					if(trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if(ui != null) {
							ui.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(updater != null) {
							updater.setVisibility(View.GONE);
						}
					} else {
						if(ui != null) {
							ui.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(updater != null) {
							updater.setText(trackInfoArtist);
							updater.setVisibility(View.VISIBLE);
						}
					}

					ui = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					updater = (TextView)trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if(ui != null) {
							ui.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(updater != null) {
							updater.setVisibility(View.GONE);
						}
					} else {
						if(ui != null) {
							ui.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(updater != null) {
							updater.setText(trackInfoAlbum);
							updater.setVisibility(View.VISIBLE);
						}
					}

					ui = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					updater = (TextView)trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear == null || trackInfoYear.length() <= 0) {
						if(ui != null) {
							ui.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(updater != null) {
							updater.setVisibility(View.GONE);
						}
					} else {
						if(ui != null) {
							ui.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(updater != null) {
							updater.setText(trackInfoYear);
							updater.setVisibility(View.VISIBLE);
						}
					}

					ui = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					updater = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if(ui != null) {
							ui.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(updater != null) {
							updater.setVisibility(View.GONE);
						}
					} else {
						if(ui != null) {
							ui.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(updater != null) {
							updater.setText(trackInfoShoutcast);
							updater.setVisibility(View.VISIBLE);
						}
					}

					ui = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					updater = (TextView)trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if(ui != null) {
							ui.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(updater != null) {
							updater.setVisibility(View.GONE);
						}
					} else {
						if(ui != null) {
							ui.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(updater != null) {
							updater.setText(trackInfoDescription);
							updater.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if(scrollView != null) {
								// Scrolling is posted so it runs after the dialog content has been
								// laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo( 0,
												trackInfoScrollY );
									}
								});
							}
						}
					}
				}
			}
			return;
		case DIALOG_TRACK_INFO_PROGRESS:

			// Live streams go to StreamInfoTask unless their URI last failed; other tracks use
			// AssetMetadataTask for bundled assets or RemoteMetadataTask for URIs. Every path ends
			// in a posted block that removes the progress dialog and opens DIALOG_TRACK_INFO.
			if(pendingItem != null) {
				final AudioItem item = pendingItem;

				if(item.type.isLiveStream()) {
					boolean newUri = hasNewBadHtml(item.uri);

					if(newUri) {
						pendingItem = item;

						StreamInfoTask.ResultListener cb = new StreamInfoTask.ResultListener () {

							@Override
							public void onResult (StreamInfo result) {

								if(result != null) {
									onStreamInfo(result);
								}
							}

							@Override
							public void onError (String uri, int code) {

								// Any error is handled like a stream info failure.
								onStreamInfoError(null);
							}

							public void onStreamInfo (StreamInfo result) {

								// Success clears the failed-URI marker, so the stream is queried
								// again next time.
								lastBadHtml = null;

								showTrackInfoAsync(item, result);
							}

							public void onStreamInfoError (Exception err) {

								// Failure records the URI, so the next request for this stream
								// goes straight to a title-only dialog.
								lastBadHtml = item.uri;

								showTrackInfoAsync(item,
										StreamInfo.empty());
							}
						};

						StreamInfoTask task = new StreamInfoTask (cb);
						currentTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfoAsync(item,
								StreamInfo.empty());
					}

				} else {
					pendingItem = item;

					TrackInfoCallback cb = new TrackInfoCallback () {

						@Override
						public void onTrackInfo (final TrackInfo metadata) {
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run () {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);

										String trackDescription = "";
										String album = "";
										String artist = "";
										String year = "";

										// Missing metadata leaves artist, album and year blank,
										// and a missing metadata title falls back to the playlist
										// title.
										if(metadata != null) {
											artist = metadata.artist;
											album = metadata.album;
											year = metadata.year;

											if(metadata.title != null && metadata.title.length() > 0) {
												trackDescription = metadata.title;
											}
										}

										if(trackDescription.length() == 0 && item.title != null) {
											trackDescription = item.title;
										}

										trackInfoTitle = trackDescription;
										trackInfoShoutcast = "";
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoDescription = item.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}

						// A metadata failure still opens the dialog, with only the playlist title
						// and description.
						public void onMetadataError (Exception err) {

							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run () {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);

										String trackDescription = item.title;

										if(trackDescription == null) {
											trackDescription = "";
										}

										trackInfoTitle = trackDescription;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					if(item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(cb);
						currentTask = task;

						try {
							String path = item.uri;

							// Assets sit under the playlist folder when one is set: folder "radio"
							// and URI "a.mp3" open "radio/a.mp3".
							if(playlist != null) {
								String folder = playlist.folder;

								if(folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
							}

							AssetFileDescriptor descriptor =
									getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { descriptor });
						} catch(IOException err) {
							err.printStackTrace();

							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run () {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);

										String trackDescription = item.title;

										if(trackDescription == null) {
											trackDescription = "";
										}

										trackInfoTitle = trackDescription;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(cb);
						currentTask = task;

						task.execute(new String[] { item.uri });
					}
				}

			} else {

				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run () {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Continues the storage permission step; request codes 1, 2 and 3 map to sound types 1, 2 and
	 * 4 as in requestPermissionThenSet. A denied or empty result does nothing, and the pending
	 * fields are cleared in every case, also for codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 2);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Back from the background with a manager-built list: an EXPANDED status starts a fresh
	 * expansion, SAVED reloads the file if it is at most one day old, and other statuses change
	 * nothing.
	 */
	@Override
	protected void onRestart () {
		super.onRestart();

		if(playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio257297_PlaylistManager.getStatus(this);

			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume () {
		super.onResume();
	}

	/**
	 * Marks the instance as retained across a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog and refresh state under the keys onCreate reads. The scroll offset is read from
	 * the live view and saved only while the info dialog shows; otherwise onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo) {
			if(trackInfoView != null) {
				View ui = trackInfoView.findViewById(R.id.scrollview);

				if(ui != null) {
					trackInfoScrollY = ui.getScrollY();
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with a START action unless bound or binding, registers the three local
	 * receivers only where not already registered, then refreshes the controls with whatever
	 * service reference is still held.
	 */
	@Override
	protected void onStart () {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE",
					PLAYER_TYPE_STREAM);
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if(audioReceiver == null) {
			String action = "com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED";
			IntentFilter filter = new IntentFilter(action);
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver,
						filter);
			}
		}

		if(ringtoneReceiver == null) {
			String action = "com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET";
			IntentFilter filter = new IntentFilter(action);
			filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}

		if(playlistReceiver == null) {
			String action = "com.mivorio.dev661033.app964542.Radio257297.PlaylistManager.broadcast.PLAYLIST_LOADED";
			IntentFilter filter = new IntentFilter(action);
			filter.addAction("com.mivorio.dev661033.app964542.Radio257297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257297.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257297.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Mirrors onStart: saves the list file when the manager is idle, cancels the cache sync,
	 * unbinds and unregisters. trackTitleView and seekBar are cleared so the next
	 * refreshPlaybackUi looks them up and rewrites the title.
	 */
	@Override
	protected void onStop () {
		super.onStop();

		if(playlistExpandable && !Radio257297_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound) {
			unbindService(playerConnection);
			// serviceStarting is reset as well, so the next onStart binds again.
			serviceBound = false;
			serviceStarting = false;
		}

		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the control bar background alone; the text and icon colors are applied
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady (int swatchColor, int color) {

		if(swatchColor != -1) {

			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(color);
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	protected void setContentView () {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds a playlist with the usual path, modes and ID but no resource arrays, hands it to the
	 * manager, and asks the manager service to expand it from the four arrays and save the file
	 * afterwards. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * hides it.
	 */
	private void expandPlaylist () {

		Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.Radio257297.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio257297_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio257297/radio_playlist_964542_661033_257297";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio257297_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio257297_track_files);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio257297_track_titles);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio257297_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio257297_track_types);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(serviceIntent);

		showRefreshAction();
	}

	/**
	 * Attaches or updates the adapter, restores the saved scroll row (listIndex, default 0) and,
	 * once the service is bound, consumes any autoplay request: the chosen track first, else track
	 * 0 when autoPlayPending. Playback starts only if the service is stopped, or paused on another
	 * list.
	 */
	private void refreshPlaylistView () {

		if(recyclerView == null) {
			return;
		}

		// Create the adapter on first display, otherwise just update its list.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257297));
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Same activity-private preferences that savePlaybackState writes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if(prefs != null) {
			int currentIndex = prefs.getInt("listIndex",
					0);

			if(layoutManager != null) {
				layoutManager.scrollToPosition(currentIndex);
			}
		}

		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {

				boolean matchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() ||
						(audioService.isPaused() && !matchesPlaylist)) {

					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if(autoPlayPending) {

					boolean matchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if(audioService.isStopped() ||
							(audioService.isPaused() && !matchesPlaylist)) {

						playTrack(0);
					}
				} else {
					return;
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Preference file holding the saved shuffle and repeat choices.
	 */
	private SharedPreferences getAudioPreferences () {
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved order wins; otherwise the activity list's, then the service's, then SEQUENTIAL. A
	 * saved name is parsed with valueOf, so it must be a ShuffleMode constant name.
	 */
	private Playlist.ShuffleMode getPlaylistOrder () {

		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", null);
			if(modeName != null) {
				shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
			}
		}
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row as listIndex, 0 if no row is fully visible, and with a
	 * playlist its playback state name and current index.
	 */
	private void savePlaybackState () {

		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);

					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Updates title, time and buttons only while the service plays this list. The title is set
	 * only when the title view is not cached, which is why playTrack and onStop clear it; while
	 * playing it schedules progressTicker to keep updating.
	 */
	private void refreshPlaybackUi () {
		if(audioService == null || !isPlayingCurrent()) {
			return;
		}

		if(audioService.hasTrack()) {
			if(trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int millis = audioService.getPosition();

			if(millis != -1) {
				setTimeText(TimeFormatter.format(millis));
			} else {
				setTimeText("0:00");
			}

			if(audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.postDelayed(progressTicker, PROGRESS_INTERVAL_MILLISECS);
			}
		} else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Publishes the current list to the manager and asks its service to save it under
	 * PLAYLIST_FILE_NAME.
	 */
	private void savePlaylistFile () {

		Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.Radio257297.PlaylistManager.action.SAVE",
				null, this, Radio257297_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);
		Radio257297_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private boolean canWriteSettings () {

		boolean canAccess = true;

		// Before API level 23 no runtime check is made and true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canAccess = Settings.System.canWrite(this);
		}

		return canAccess;
	}

	/**
	 * True when the service is bound to a list that isSameAs the activity's; most control updates
	 * depend on this.
	 */
	private boolean isPlayingCurrent () {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Peeks at telephony manager to find out whether we can set a ringtone.
	 */
	private boolean hasTelephony () {
		TelephonyManager telManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE turns
		// ringtone options off.
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshAction () {

		progressPending = true;

		// If the menu is not built yet, progressPending stays true and onCreateOptionsMenu expands
		// the item later.
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
	}

	private void hideRefreshAction () {

		if(refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/** Called when connected to AudioService. */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected (ComponentName name,
				IBinder service) {

			// The binder is expected to be a ServiceBinder whose serviceRef yields the
			// AudioService.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if(audioService != null && isPlayingCurrent()) {
				if(audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if(playlist != null && audioService != null) {
				// mayAutoPlay is computed before the lists are reconciled: the service is stopped,
				// or paused on another list.
				boolean mayAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				Playlist serviceList = audioService.getPlaylist();

				// A non-empty service list that is the same list replaces the activity's copy, so
				// both share one object; an empty or missing service list receives the activity's
				// list instead, and a different non-empty list is left playing.
				if(serviceList != null && serviceList.size() != 0) {

					if(playlist.isSameAs(serviceList)) {
						playlist = serviceList;

						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);

					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoPlay(false);
				}

				// A requested track takes precedence over autoPlayPending; both are consumed
				// whether or not playback starts.
				if(autoPlayTrack >= 0) {
					if(mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if(autoPlayPending) {
					if(mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected (ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/** Called when connected to AudioCacheService. */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected (ComponentName name,
				IBinder service) {

			// On connect it calls switchCache with the shared audio_cache.dat name and
			// prefetchCache with this screen's cache file.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.prefetchCache("Radio257297_cache.dat");
		}

		@Override
		public void onServiceDisconnected (ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/** Receives status updates from AudioService. */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {

			// Broadcasts are ignored unless the service plays this activity's list, so other
			// playback does not change these controls.
			String action = intent.getAction();

			// Not about our list.
			if(!isPlayingCurrent()) {
				return;
			}

			if("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf throws on
				// anything else.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

				switch(playbackState) {
				// Preparing shows the new title, the pause button and zeroed progress; Stopped
				// clears progress and title; Playing refreshes from the service; Paused shows play
				// and blinks the time. Rows are redrawn after every state change.
				case Preparing:

					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					stopBlinking();

					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					break;
				case Stopped:

					resetProgress();

					updatePlayPauseButtons(false);
					stopBlinking();

					// The title is blanked on stop unless it already shows the no_track text.
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;
				case Playing:

					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();

					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION",
							0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				String newText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string; new text arriving while the service is
				// stopped is blanked unless the title already shows no_track.
				if(newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else {
					if(audioService != null) {
						if(audioService.getState() == AudioService.PlaybackState.Stopped) {
							if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
								newText = "";
							}
						}
					}
				}
				setTrackTitle(newText);
			} else if("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if("com.mivorio.dev661033.app964542.broadcast.ERROR"
					.equals(action)) {
				// An error message replaces the title; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");

				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {

			String action = intent.getAction();

			if("com.mivorio.dev661033.app964542.Radio257297.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// matchesPlaylist is decided against the old list before it is replaced: true when
				// the service has no list or the same one.
				boolean matchesPlaylist = false;
				if(audioService != null) {
					Playlist serviceList = audioService.getPlaylist();

					if(serviceList == null || serviceList.isSameAs(playlist)) {
						matchesPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				Playlist newPlaylist = Radio257297_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null) {
					// A loaded list always gets repeat OFF and the saved shuffle order, then goes
					// to the service, the list view and back to the file.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();

					savePlaylistFile();

					if(matchesPlaylist) {
						// When the service was on the old list or had none, it gets the new list
						// directly, even if updateServicePlaylist returned early.
						audioService.setPlaylist(playlist);

						audioService.playerType = PLAYER_TYPE_STREAM;
					}

					refreshPlaybackUi();

					if(audioService != null && isPlayingCurrent()) {
						if(audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if("com.mivorio.dev661033.app964542.Radio257297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the list is built by expansion instead.
				expandPlaylist();
			} else if("com.mivorio.dev661033.app964542.Radio257297.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				boolean matchesPlaylist = false;
				if(audioService != null) {
					Playlist serviceList = audioService.getPlaylist();

					if(serviceList == null || serviceList.isSameAs(playlist)) {
						matchesPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				Playlist newPlaylist = Radio257297_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();

					if(matchesPlaylist) {
						audioService.setPlaylist(playlist);

						audioService.playerType = PLAYER_TYPE_STREAM;
					}
				}

				// Refresh progress ends whether or not a list came back.
				hideRefreshAction();
			} else if("com.mivorio.dev661033.app964542.Radio257297.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if("com.mivorio.dev661033.app964542.Radio257297.PlaylistManager.broadcast.ERROR"
					.equals(action)) {

				String statusName = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");

				if(statusName != null) {
					// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING changes the
					// screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch(status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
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
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Handles background cache sync operations.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Activity whose playlist and services the task reads; every access in the task goes
		 * through this field.
		 */
		Radio257297 activity;

		@Override
		protected final void onCancelled () {
		}

		/**
		 * With a bound cache service each item is checked until cancelled. Cached entries lose
		 * their flag when caching is off or the file is gone; DOWNLOADED entries gain it if the
		 * file exists or drop to NONE. With the audio service bound, queued downloads restart when
		 * automatic downloading is on, PLAYING or STREAMING marks on other tracks become STOPPED,
		 * and the current track is marked STREAMING, PLAYING or PAUSED.
		 */
		@Override
		protected final Object doInBackground (Object... checkCache) {

			Playlist currentPlaylist = activity.playlist;
			boolean playlistChanged = false;

			if(currentPlaylist != null && activity.audioCacheService != null) {

				boolean serviceEnabled = CacheSettings.isCacheEnabled();
				boolean downloadAutomatically = CacheSettings.isDownloadEnabled();

				if(activity.audioService != null) {
					boolean matchesPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, isCurrent is compared against
					// AudioItem.empty().
					AudioItem currentItem = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for(int i = 0; i < count && !isCancelled(); ++i) {

						AudioItem item = activity.playlist.getItem(i);
						if(item == null) {
							continue;
						}

						String uri = item.uri;

						boolean isCurrent = item.isSameAs(currentItem);

						// If in cache, check download and stream state.
						if(activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

							if(cacheItem.cached) {
								if(!(serviceEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setFlag(uri, false);

									playlistChanged = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if(serviceEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								playlistChanged = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Restart queued downloads if automatic downloading is on.
							if(downloadAutomatically && state == CacheItem.CacheState.QUEUED) {
								if(item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if(state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {

								if(!matchesPlaylist || !isCurrent) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);

									playlistChanged = true;
								}
							}
						}

						if(matchesPlaylist && isCurrent) {
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}

								playlistChanged = true;
							} else if(activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

								playlistChanged = true;
							}
						}
					}
				} else {
					// Without the audio service only the file reconciliation runs.
					int count = activity.playlist.size();

					for(int i = 0; i < count && !isCancelled(); ++i) {

						AudioItem item = activity.playlist.getItem(i);
						if(item == null) {
							continue;
						}

						String uri = item.uri;

						// If in cache, check download state, so restore it if
						// there's no file to back it up.
						if(!activity.audioCacheService.isDownloaded(uri)) {
							continue;
						}

						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

						if(cacheItem.cached) {
							if(serviceEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
								continue;
							}

							activity.audioCacheService.setFlag(uri, false);
						} else {
							if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}

							if(serviceEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.audioCacheService.setFlag(uri, true);
							} else {
								activity.audioCacheService.setStatus(uri,
										CacheItem.CacheState.NONE);
							}
						}

						playlistChanged = true;
					}
				}
			}

			// The change flag is boxed because the untyped AsyncTask passes an Object to
			// onPostExecute.
			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onPostExecute (Object getChanged) {

			Boolean changed = (Boolean)getChanged;

			// Rows are redrawn only for a run that was not cancelled, changed something and still
			// has the list view.
			if(!isCancelled() && changed && activity.recyclerView != null) {

				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
