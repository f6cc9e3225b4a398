/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService for downloads and cached files. onCreate either builds
 * the playlist straight from resource arrays or asks the playlist manager service to load or
 * expand it; the results come back as local broadcasts that PlaylistManagerReceiver merges into
 * the service's state. onStart binds the audio service and registers the receivers. When the
 * connection is made, playbackConnection reconciles playlists and may auto-start a track, and
 * onStop undoes the binding and registration. Button clicks, row taps and context-menu choices
 * become intents sent to the services, and AudioServiceReceiver reflects state, position and title
 * changes back into the controls. The track-info dialogs and the ringtone permission flow keep
 * their progress in fields (pendingTrack, pendingRequestCode, pendingTrackType) that carry across
 * dialogs, permission results and activity recreation.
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
 * Implements the click listener for the transport buttons and mode indicators, and both
 * PlaylistAdapter listener interfaces, so the adapter created in restoreListState can report row
 * taps and build long-press menus through this activity.
 */
public class Radio257241 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the managed dialogs: onCreateDialog builds them, onPrepareDialog fills them on each
	 * show, and removeDialog discards the progress dialog after each use.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * The ringtone, notification and alarm request codes equal MENU_GROUP_RINGTONE,
	 * MENU_GROUP_NOTIFICATION and MENU_GROUP_ALARM (1, 2, 3). onContextItemSelected passes the
	 * menu group id as the request code, so these values must stay aligned.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen started with startActivityForResult; it
	 * must differ from the permission codes so that onActivityResult can tell it apart.
	 */
	private static final int PERMISSION_REQUEST_SETTINGS = 50;

	/**
	 * Context-menu group ids say which action was chosen, while the menu item id carries the row
	 * index of the track.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_LIVE_STREAM = 14;
	private static final int MENU_GROUP_PLAY_TRACK = 15;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_RESET_TRACK = 18;
	private static final int MENU_GROUP_REMOVE_DOWNLOADED_FILE = 19;

	// Player type used when the audio service plays this activity's playlist
	private static final int PLAYER_MANAGE_PLAYLIST = 3;

	/**
	 * -1 means the app-name string resource is not resolved yet; onCreate looks it up once through
	 * AppInfo, and the share paths use it as a fallback text.
	 */
	int appNameRes = -1;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true when the framework asks for a non-configuration instance during recreation, and set
     * back to false in onPause.
     */
    private boolean retaining;
    /**
     * True only on a fresh launch that did not come from a notification; the service connection or
     * restoreListState consumes it to start track 0 once.
     */
    private boolean autoStartPending;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1. It is forced
     * to -1 when the activity is recreated, so a rotation does not restart playback.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the refresh action should show its expanded progress view. It is kept when the menu
     * item does not exist yet, so onCreateOptionsMenu can apply it later, and it is saved across
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; it is true when the playlist can be
     * expanded from resources.
     */
    private boolean refreshVisible;
    private boolean shareVisible = true;
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Computed by Playlist.isExpandable from the track-type and track-file arrays; it decides
     * whether onStop saves and onRestart reloads the playlist file.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingLoad;

    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback; serviceBinding is set before bindService so
     * that onStart and playTrack do not bind twice while a bind is in flight. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private MenuItem refreshItem;
    private CacheSyncTask cacheTask;
    /**
     * -1 means no ringtone request is pending. pendingTrackType holds the track index passed by
     * the context menu, kept so it survives the permission dialog and the settings screen round
     * trips.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private int swatchColor;
    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int themeColor = -536870913;
    /**
     * Last text given to the title view. It is saved across recreation and compared against the
     * no_track string to decide whether a stopped state should blank the title.
     */
    private String statusText;
    /**
     * Phase of the paused-time blink: the next tick shows the time view when true and hides it
     * when false.
     */
    private boolean timeVisible = false;

    /**
     * Created with the thread that constructs the activity, so the runnables posted from metadata
     * callbacks run on that thread's looper.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Runs when the bind from onStart or playTrack completes. It caches the service, refreshes the
     * controls, reconciles this activity's playlist with the service's, then performs any
     * auto-start that was waiting for the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cast only works for a binder returned within the same process; serviceRef.get()
			// can yield null, which the checks below allow for.
			ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Syncing before the playlist reconciliation reflects whatever the service is already
            // playing; syncPlaybackUi does nothing unless the service holds this activity's list.
            syncPlaybackUi();

            // A service already paused on this list starts the blinking time display, the same as
            // a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            // Three cases: the service has no list, so ours is handed over; the service holds the
            // same list, so its instance is adopted; otherwise the service keeps its own list
            // untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service list counts as no list, so this activity's playlist becomes the
                // service's playlist without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_MANAGE_PLAYLIST;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Adopting the service's object makes the activity, the adapter and the
                    // service share one instance, so current index and playback state stay
                    // consistent without copying.
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_MANAGE_PLAYLIST;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over the plain auto-start of
                // track 0. Both flags are cleared so the start happens only once per launch. As in
                // restoreListState, it starts only when the service is stopped, or paused on a
                // different list.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last value and serviceBinding
        // stays set until onStop.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // onStop checks this flag, so a disconnected service is not unbound there.
            serviceBound = false;
        }
    };

    /**
     * Caches the cache service when it connects, then points it at the shared cache file and
     * prefetches this activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;

			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The switch happens before the prefetch, so the prefetch runs against the newly
			// selected cache.
			cacheService.switchCache("audio_cache.dat");
			cacheService.prefetchCache("Radio257241_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Dropping the pending load on disconnect keeps it from being used against a service
            // that is gone.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    // Toggles the elapsed time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(timeCurrentView != null)
			{
				// Visibility is applied before the flag flips: with timeVisible starting false,
				// the first tick hides the time, the second shows it, and so on.
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

    /**
     * Updates the seek bar and elapsed time from the service position, and reposts itself every
     * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int newPos = audioService.getPosition();

					// A position of -1 means the service has none; the time then reads 0:00.
					if(newPos != -1)
					{
						seekBar.setProgress(newPos);
						setTimeText(TimeFormatter.format(newPos));
					}
					else
					{
						seekBar.setProgress(newPos);
						setTimeText("0:00");
					}

					// The repost goes through the seek bar when one is cached, otherwise through
					// the time view in the branch below.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					// Without a seek bar only the time text is updated, and the loop is carried by
					// timeCurrentView.
					int newPos = audioService.getPosition();

					if(newPos != -1)
					{
						setTimeText(TimeFormatter.format(newPos));
					}
					else
					{
						setTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns false for the base class's custom window colour handling.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    /**
     * Formats an item for sharing as title followed by whichever of artist, album and year exist,
     * in parentheses and comma-separated. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if(item != null)
		{
			String title = item.title;

			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Without any of artist, album or year, the title stands alone with no
				// parentheses.
				if(hasArtist || hasAlbum || hasYear)
				{
					nowPlayingText = title + " (";

					if(hasArtist)
					{
						nowPlayingText += artist;

						if(hasAlbum)
						{
							nowPlayingText += ", " + album;
						}

						if(hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if(hasAlbum)
					{
						nowPlayingText += album;

						if(hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if(hasYear)
					{
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}
				else
				{
					nowPlayingText = title;
				}

				// For live streams the stream address is appended after a space, so the shared
				// text carries a playable link.
				if(item.type.isLiveStream())
				{
					if(nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}

					nowPlayingText += item.uri;
				}
			}
			else
			{
				// An item with no title falls back to its uri alone, and the metadata fields are
				// ignored.
				String url = item.uri;

				if(url != null && url.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to format string, even when the inner text
		// is empty.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Records the pending request and checks the external-storage write permission. When the
	 * permission is missing, it shows a rationale dialog or asks directly, and the assignment
	 * resumes in onRequestPermissionsResult. When granted, it maps the request code to a
	 * RingtoneManager type and starts the assignment now.
	 */
	private void setRingtoneWhenPermitted(final int requestCode, final int trackType)
	{
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;

		// ContextCompat gives the right answer on every API level; before runtime permissions it
		// reports the manifest grant.
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog appears only when the system says so, usually after an earlier
			// denial; its OK button then makes the real request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface di, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is read from the field rather than the
								// parameter; they hold the same value unless another request
								// replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Radio257241.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}
							default:
							{
								// Cancel or any non-positive button abandons the request, so a
								// later result cannot act on stale values.
								pendingRequestCode = -1;
								pendingTrackType = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}

			// Returns before the switch because the assignment can only happen after the
			// permission result arrives.
			return;
		}

		// Only codes 1 to 3 do anything; any other code just clears the pending state below.
		switch(requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
			{
				setAsRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION:
			{
				setAsRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERMISSION_REQUEST_ALARM:
			{
				setAsRingtone(trackType, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		// Cleared after the synchronous path, so the pending state lasts only while a dialog or
		// permission result is outstanding.
		pendingRequestCode = -1;
		pendingTrackType = -1;
	}

    /**
     * Asks the playlist manager service to load this station's JSON playlist file if it is no
     * older than maxAge milliseconds. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void refreshPlaylist(long maxAge)
	{
		Intent loadIntent;

		loadIntent = new Intent("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.LOAD", null, this, Radio257241_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257241_playlist.json");
		// onCreate passes 0 when track info is showing or being fetched, and 86400000 ms (24
		// hours) otherwise; onRestart always passes 86400000.
		loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * True while the track-info dialog is up: set when it is shown, cleared by its OK button or by
	 * cancelling it, and saved across recreation so onPrepareDialog refills it.
	 */
	boolean showingTrackInfo;

    /**
     * Inflated each time onCreateDialog builds the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    View infoView;

    /**
     * Text for the track-info dialog sections, filled by fillTrackInfo and saved and restored with
     * the instance state; an empty or null section is hidden.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the description, captured on save and reapplied after the dialog is laid
     * out.
     */
    int infoScrollY;
    /**
     * Track whose info is being fetched while the progress dialog shows. It is saved as a
     * Parcelable so that a recreated activity restarts the fetch in onPrepareDialog.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingMetadataTask;
    /**
     * Volatile because metadata tasks may touch it off the main thread. A live stream whose uri
     * equals it skips the metadata fetch and shows empty info; it is saved across recreation under
     * its own key.
     */
    volatile String lastFailedUrl;

    /**
     * Completion callback for the metadata tasks. It clears the pending fetch state at once, then
     * posts the dialog switch so the dialog calls run on the handler's looper.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		pendingMetadataTask = null;
		pendingTrack = null;

		// The handler field is always set, so this check only guards the post.
		if(uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed rather than dismissed, so the next
					// showDialog(DIALOG_PROGRESS) builds a fresh dialog with a fresh cancel
					// listener.
					removeDialog(DIALOG_PROGRESS);
					fillTrackInfo(item, info);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's playlist (possibly
     * the same object), then saves it under PLAYLIST_MODE in the shared preference file that
     * getPlaylistMode reads.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String modeChangedText)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		// The service's playlist is updated separately because it may be a different instance from
		// the one this activity shows.
		Playlist servicePlaylist = null;

		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// commit() writes synchronously, so an immediate getPlaylistMode call sees the new value.
		SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// The options-menu paths pass null and stay silent; only the indicator button shows a
		// toast.
		if(modeChangedText != null && modeChangedText.length() > 0)
		{
			showToast(modeChangedText);
		}
	}

    /**
     * Sets the repeat mode through the service's setter and on the local playlist, then saves it
     * under REPEAT_MODE in the shared preference file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeChangedText)
	{
		if(audioService != null)
		{
			// Unlike shuffle, repeat goes through a service method rather than a field on the
			// service's playlist.
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(modeChangedText != null && modeChangedText.length() > 0)
		{
			showToast(modeChangedText);
		}
	}

    /**
     * Fills the info fields for the dialog from the track and optional stream metadata. Artist,
     * album and year are always blanked here, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem track, StreamInfo metadata)
	{
		// A metadata object that is StreamInfo.empty() by reference counts as no metadata, the
		// same as null.
		if(metadata != null && metadata != StreamInfo.empty())
		{
			String newLine = System.getProperty("line.separator");

			if(metadata.getSongTitle().length() > 0)
			{
				// The live song title goes below the station title, separated by a blank line (two
				// platform line separators).
				infoTitle = track.title + newLine + newLine + metadata.getSongTitle();
			}
			else
			{
				infoTitle = track.title;
			}

			infoShoutcast = "";
			// Any non-zero status is reported as online. The lines that follow format listener
			// counts, peak, maximum and bitrate through string resources.
			infoShoutcast += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			infoShoutcast += newLine;
			infoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			infoShoutcast += newLine;
			infoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			infoShoutcast += newLine;
			infoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
			infoShoutcast += newLine;
			infoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			infoTitle = track.title;
			infoShoutcast = "";
		}

		// Reset so a previous track's values never leak into this dialog.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = track.description;
	}

    /**
     * OK and Cancel share one click listener, which switches on the button; a back press or
     * outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

    /**
     * The argument is the service's playing flag. The pause button shows only when that is true
     * and the service holds this activity's list; otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean animate)
	{
		// Buttons are found lazily because they live in the controls layout inflated from a
		// ViewStub in onCreate.
		boolean showPause = animate && isPlayingThisPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Returns true only when the cache service is bound, the name is non-empty, and the file at
     * the cache service's path for that name exists on disk.
     */
    private boolean isFileCached(String path)
	{
		boolean cacheFound = false;

		if(!(cacheService == null || path == null))
		{
			if(path.length() > 0)
			{
				// getCachePath maps the cache item's file name to a full path inside the cache
				// directory.
				File testFile = new File(cacheService.getCachePath(path));

				if(testFile.exists())
				{
					cacheFound = true;
				}
			}
		}

		return cacheFound;
	}

    /**
     * False for a null url; otherwise true unless the url equals the last failed one.
     */
    private boolean isNewUrl(String url)
	{
		return url != null && !url.equals(lastFailedUrl);
	}

    /**
     * Records the pending ringtone request and explains why system-settings access is needed. OK
     * opens the system write-settings screen; onActivityResult rechecks the grant and resumes the
     * request.
     */
    private void requestWriteSettings(final int requestCode, final int trackType)
	{
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface di, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// ACTION_MANAGE_WRITE_SETTINGS is the only way to obtain this grant on API
						// 23 and later; it cannot be requested through requestPermissions.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
						// The result comes back to onActivityResult with code 50 whatever the user
						// did, so that method rechecks canWriteSettings.
						startActivityForResult(intent, PERMISSION_REQUEST_SETTINGS);
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingTrackType = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackType = -1;
			}
		});
	}

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's position in it.
     * The receivers assign the activity's playlist field to newPlaylist before calling this.
     */
    private void mergePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();

			// When the service has no playlist there is nothing to carry over, so it simply gets
			// the new list below.
			if(currentPlaylist != null)
			{
				Playlist.ensureInitialized();

				// When the service's list does not match the activity's, the playing index is
				// carried into the new list; a service on an unrelated list keeps it, and the
				// method returns.
				if(!currentPlaylist.matches(playlist))
				{
					if(!currentPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's own index is trusted only if the item at it is the one the
					// service reports as current.
					int playingTrack = currentPlaylist.getCurrentIndex();

					// Otherwise the new list is searched for the current item, first by item and
					// then by uri. For example, if it sat at index 4 and now sits at 2, index 2
					// becomes current; if neither search finds it, the index stays -1 and is not
					// applied.
					if(playingTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(playingTrack), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();

						if(current != null)
						{
							playingTrack = newPlaylist.indexOf(current);

							if(playingTrack == -1)
							{
								playingTrack = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							playingTrack = -1;
						}
					}

					if(newPlaylist.isValidIndex(playingTrack))
					{
						newPlaylist.setCurrentIndex(playingTrack);
					}
				}

				// Copying the state lets the rows show playing or paused on the new instance.
				newPlaylist.playbackState = audioService.getState();
			}

			// Only reached when the service had no list, matched the activity's, or held the same
			// list as newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_MANAGE_PLAYLIST;
		}
	}

    /**
     * Empty or null text is ignored; otherwise the reused Toast's text is replaced and shown
     * again.
     */
    private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

    /**
     * -1 means no palette colour: the text colour comes from the toolbar theme's primary colour,
     * and keeps its previous value if the attribute is missing. The accent colour is derived from
     * that theme with the text colour as fallback. The play, pause and stop icons are tinted and
     * the title and time text recoloured.
     */
    private void applyToolbarColors(int accentColor)
	{
		if(accentColor == -1)
		{
			int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);

			if(themeId != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeId));
			}
		}
		else
		{
			textColor = accentColor;
		}

		// themeColor starts equal to the text colour and changes only if a toolbar theme resolves.
		themeColor = textColor;
		int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);

		if(themeId != 0)
		{
			themeColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeId), textColor);
		}

		// Each view is looked up fresh and skipped when absent, since the controls stub may not
		// have inflated.
		ImageView v = (ImageView) findViewById(R.id.play);

		if(v != null)
		{
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.pause);

		if(v != null)
		{
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView t = (TextView) findViewById(R.id.track_title);

		if(t != null)
		{
			t.setTextColor(textColor);
		}

		t = (TextView) findViewById(R.id.time_current);

		if(t != null)
		{
			t.setTextColor(textColor);
		}

		v = (ImageView) findViewById(R.id.stop);

		if(v != null)
		{
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * Runs the guards in order: external storage mounted, playlist present, index valid, item not
     * a live stream, and the device able to take a ringtone. It then hands the item, its folder
     * and the type to SetRingtoneService. Each failed guard shows its own long toast instead.
     */
    private void setAsRingtone(int trackIndex, int type)
	{
		// The service works with shared storage, so nothing is attempted unless it is mounted
		// read-write.
		String mediaState = Environment.getExternalStorageState();
		Toast msg;

		if(Environment.MEDIA_MOUNTED.equals(mediaState))
		{
			if(playlist != null)
			{
				AudioItem item;

				if(playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}

				if(item != null)
				{
					// Live streams have no file to copy, so the user is told which sound type
					// could not be set.
					if(!item.type.isLiveStream())
					{
						// Devices without a phone radio are refused only the phone ringtone;
						// notification and alarm sounds still go ahead.
						if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent ringtoneIntent;

							ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
						else
						{
							msg = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							msg.show();
						}
					}
					else
					{
						msg = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
						msg.show();
					}
				}
				else
				{
					msg = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					msg.show();
				}
			}
			else
			{
				msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				msg.show();
			}
		}
		else
		{
			msg = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
			msg.show();
		}
	}

    /**
     * Finds the time view on first use and skips silently when the layout has none.
     */
    private void setTimeText(String s)
	{
		if(timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if(timeCurrentView != null)
		{
			timeCurrentView.setText(s);
		}
	}

    /**
     * Makes trackIndex current and tells the service to play it. Nothing is sent when the adapter
     * has no item at that index or the service is not connected yet.
     */
    private void playTrack(int trackIndex)
	{
		if(playlist != null)
		{
			// Set before the service gets the list, so the service starts from the chosen index.
			playlist.setCurrentIndex(trackIndex);
		}

		// playlistView is assigned in onCreate, so this must run after it.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = (adapter == null) ? null : adapter.getItem(trackIndex);

		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_MANAGE_PLAYLIST;
				audioService.setAutoPlay(false);

				// The play action string comes from the bound service itself, and the intent
				// targets that service's concrete class.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// syncPlaybackUi sets the title only when titleView is null, so clearing it makes
				// the next sync show the new now-playing text.
				titleView = null;

				// If the service was reached before the bind finished, binding with the play
				// intent lets the connection callback do the sync.
				if(!serviceBound)
				{
					serviceBinding = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					syncPlaybackUi();
				}
			}
		}
	}

    /**
     * The text is stored in statusText even when the view is missing, so it can be saved and
     * restored.
     */
    private void setTitleText(String s)
	{
		statusText = s;

		if(titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if(titleView != null)
		{
			titleView.setText(s);
		}
	}

    /**
     * Finds the seek bar lazily, zeroes it and resets the time to 0:00.
     */
    private void resetSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

    /**
     * Stops blinking and leaves the time visible; nothing happens until the time view has been
     * looked up.
     */
    private void resetBlink()
	{
		if(blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Gives the localized name of a RingtoneManager type for the error toasts.
     */
    private String getRingtoneTypeName(int type)
	{
		String typeName;

		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}
			// Callers pass only the three RingtoneManager types, so any other value is a
			// programming error and throws.
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return typeName;
	}

    /**
     * Yields "radio_event".
     */
    private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * Builds an empty playlist shell with this station's path, automatic expansion, the saved
     * shuffle mode and repeat off, publishes it through the manager's static slot, then asks the
     * manager to fill it from the resource arrays and save it. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257241_PlaylistManager.class);
		// Unlike onCreate, no resources are attached to the expander here; the manager reads them
		// from the resource ids in the intent extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio257241/radio_playlist_964542_661033_257241";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The shell must be published before startService so the manager finds it when the intent
		// is handled.
		Radio257241_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257241_track_files);
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257241_track_titles);
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257241_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257241_track_types);
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257241_playlist.json");
		expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
		// it.
		updateRefreshItem();
	}

    /**
     * Attaches or updates the adapter for the current playlist, scrolls to the saved row, then
     * performs any waiting auto-start. With no service yet, the auto-start flags stay set for the
     * connection callback to handle.
     */
    private void restoreListState()
	{
		if(playlistView == null)
		{
			return;
		}

		// The adapter is created once; later calls only swap its playlist, so scroll and view
		// holders survive a reload.
		if(playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257241));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is this activity's own file, separate from the shared file used for
		// shuffle and repeat.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if(prefs != null)
		{
			int track = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(track);
			}
		}

		// Same rule as the connection callback: start only when the service is stopped, or paused
		// on a different list, so playback already running is never taken over.
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// For example, a service paused on this same list keeps its paused track, and only
				// the flag is cleared.
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if(autoStartPending)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing was pending, so the flag needs no clearing.
				return;
			}

			// Reached after either auto-start branch, so a launch auto-starts at most once.
			autoStartPending = false;
		}
	}

    /**
     * Named preference file shared with other audio screens that use the same name; it holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
	}

    /**
     * Takes the shuffle mode from the saved preference first, then from the local playlist, then
     * from the service, and finally defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			String savedMode = prefs.getString("PLAYLIST_MODE", null);

			if(savedMode != null)
			{
				// valueOf throws if the saved name is not a ShuffleMode constant.
				shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
			}
		}

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

    /**
     * Stores the first fully visible row in the activity's own preferences for restoreListState.
     * It also stores the playlist's playback state and current index, if there is a playlist.
     */
    private void savePosition()
	{
		if(layoutManager == null)
		{
			return;
		}

		// -1 means no row is completely visible (an empty list, for example), which is stored as
		// row 0.
		int track = layoutManager.findFirstCompletelyVisibleItemPosition();

		if(track == -1)
		{
			track = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putInt("listIndex", track);

				if(playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

    /**
     * True when the service holds a list that isSameAs this activity's, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

    /**
     * Before API 23 the manifest permission is enough, so it is assumed granted.
     */
    private boolean canWriteSettings()
	{
		boolean allowed = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			allowed = Settings.System.canWrite(this);
		}

		return allowed;
	}

    /**
     * A missing telephony manager counts as having telephony; only a reported PHONE_TYPE_NONE
     * blocks phone ringtones.
     */
    private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * When the refresh item exists, its action view is expanded now and no deferred request is
     * needed. Otherwise the flag is set so that onCreateOptionsMenu expands it once the menu
     * exists.
     */
    private void updateRefreshItem()
	{
		boolean mayShowSpinner = true;

		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			mayShowSpinner = false;
		}

		refreshSpinning = mayShowSpinner;
	}

    /**
     * Collapses the refresh action view if present and clears any deferred request.
     */
    private void hideRefreshItem()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}

    /**
     * Brings the title, time, progress loop and play/pause buttons in line with the service, but
     * only when the service holds this activity's list.
     */
    private void syncPlaybackUi()
	{
		if(audioService != null && isPlayingThisPlaylist())
		{
			if(audioService.hasTrack())
			{
				// The title is set only when the cached view reference is null (after onStop or
				// playTrack), so live title broadcasts are not overwritten by an older value.
				if(titleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}

				int newPos = audioService.getPosition();

				if(newPos != -1)
				{
					setTimeText(TimeFormatter.format(newPos));
				}
				else
				{
					setTimeText("0:00");
				}

				// Starts the one-second progress loop; progressUpdater then reposts itself while
				// playing.
				if(audioService.isPlaying())
				{
					if(timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			// Passing isPlaying shows pause during playback and play otherwise.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager to
     * write it to the JSON file.
     */
    private void savePlaylist()
	{
		Intent saveIntent;

		saveIntent = new Intent("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.action.SAVE", null, this, Radio257241_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257241_playlist.json");
		// The slot is set before the intent is sent, so the manager saves this instance.
		Radio257241_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

    /**
     * Plays the tapped row.
     */
    @Override
	public final void onItemClick(int index)
	{
		// A negative index is ignored, so playTrack never sees an invalid row.
		if(index < 0)
		{
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

    /**
     * Builds a long-press menu whose item id is the row and whose group id is the action. With the
     * initial flag values only track info and share are added.
     */
    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int row)
	{
		if(playlist != null && playlist.isValidIndex(row))
		{
			AudioItem item = playlist.getItem(row);

			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(MENU_GROUP_TRACK_INFO, row, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A phone ringtone also needs telephony, matching the check in setAsRingtone.
			if(ringtoneAllowed && hasTelephony())
			{
				menu.add(MENU_GROUP_RINGTONE, row, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationAllowed)
			{
				menu.add(MENU_GROUP_NOTIFICATION, row, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmAllowed)
			{
				menu.add(MENU_GROUP_ALARM, row, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareAllowed)
			{
				menu.add(MENU_GROUP_SHARE, row, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * Title and type the base class reports for analytics.
     */
    @Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257241_activity_title);
	}

    @Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

    /**
     * Candidate parent activities come from a string-array resource.
     */
    @Override
	public String[] getParentClassNamesArray()
	{
		String[] parentClassNames;

		parentClassNames = getResources().getStringArray(R.array.activity_000_classes);

		return parentClassNames;
	}

    @Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    /**
     * Asks the shared static checker whether the parent screen can be reached.
     */
    @Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

    @Override
	protected boolean isToolbarEnabled()
	{
		boolean enabled;

		enabled = true;

		return enabled;
	}

    /**
     * After the system write-settings screen closes, rechecks the grant; if granted and a request
     * is pending, it goes on to the storage permission step, otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SETTINGS:
            {
                boolean allowed = canWriteSettings();

                if (allowed)
                {
                    // Both values must still be set; a dialog cancelled earlier would have reset
                    // them to -1.
                    if (pendingRequestCode != -1 && pendingTrackType != -1)
                    {
                        setRingtoneWhenPermitted(pendingRequestCode, pendingTrackType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackType = -1;
                }

                break;
            }
        }

		// Every result is also passed to the base class, including the settings one.
		super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * go to the service as intents; previous and next either go to the service or move the local
     * cursor.
     */
    @Override
	public void onClick(View v)
	{
		if(v == null)
		{
			return;
		}

        switch(v.getId())
		{
			// Play hands this activity's list to the service and resumes from the list's current
			// index, or from 0 when there is no playlist.
			case R.id.play:
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_MANAGE_PLAYLIST;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;

					if(playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}

					playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
					// Unlike playTrack, the player type also travels in the intent, so the service
					// applies it when it handles the play action.
					playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", PLAYER_MANAGE_PLAYLIST);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}

                break;
			}
            // Pause and stop are sent whatever list the service holds.
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }

                break;
            }
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                break;
            }
			// When the service plays this list, it moves the track; otherwise only the local
			// cursor moves and the rows are redrawn to show the new current track.
			case R.id.prev:
			{
				if(isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(prevIntent);
				}
				else if(playlist != null)
				{
					// Moves the local playlist's current index without starting playback.
					playlist.previous();

					RecyclerView.Adapter adapter;

					adapter = playlistView.getAdapter();

					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					msg.show();
				}

				break;
			}
			case R.id.next:
			{
				if(isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(nextIntent);
				}
				else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter;

					adapter = playlistView.getAdapter();

					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					msg.show();
				}

				break;
			}
			// Toggles between sequential and shuffle based on the saved mode and announces the
			// change in a toast.
			case R.id.indicator_shuffle:
			{
				if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				break;
			}
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there is
			// no playlist or no mode.
			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				if(playlist != null && playlist.repeatMode != null)
				{
					repeatMode = playlist.repeatMode;
				}

				switch(repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}

				break;
			}
		}
	}

    /**
     * Handles the actions added to the row context menu. The item id is the row index and the
     * group id selects the action; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 marks an item that does not come from a playlist row.
        int trackIndex = item.getItemId();

        if(trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId())
        {
            // Only records the track and shows the progress dialog; onPrepareDialog starts the
            // actual metadata fetch.
            case MENU_GROUP_TRACK_INFO:
            {
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if(selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        pendingTrack = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                break;
            }
            // When system settings are writable, it goes to the storage permission step; otherwise
            // it gets that grant first. The group id doubles as the request code.
            case MENU_GROUP_RINGTONE:
            {
                if(ringtoneAllowed)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWhenPermitted(MENU_GROUP_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(MENU_GROUP_RINGTONE, trackIndex);
                    }
                }

                break;
            }
            case MENU_GROUP_NOTIFICATION:
            {
                if(notificationAllowed)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWhenPermitted(MENU_GROUP_NOTIFICATION, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(MENU_GROUP_NOTIFICATION, trackIndex);
                    }
                }

                break;
            }
            case MENU_GROUP_ALARM:
            {
                if(alarmAllowed)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWhenPermitted(MENU_GROUP_ALARM, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(MENU_GROUP_ALARM, trackIndex);
                    }
                }

                break;
            }
            // Shares the formatted now-playing text for the selected row through any app that
            // accepts plain text.
            case MENU_GROUP_SHARE:
            {
                if(shareAllowed)
                {
                    Intent intent = null;

                    if(playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if(selectedItem != null)
                        {
                            String extraTextValue = buildNowPlayingText(selectedItem);

                            // Falls back to the app name when the formatted text is empty.
                            if(extraTextValue.length() == 0)
                            {
                                extraTextValue = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extraTextValue);
                        }
                        else
                        {
                            Toast msg = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            msg.show();
                        }
                    }
                    else
                    {
                        Toast msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        msg.show();
                    }

                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;
            }
            // Queues a download and attaches a PendingIntent that starts AudioService playing this
            // row when the download finishes. A nested PendingIntent lets the service reload the
            // playlist from its file.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    // Only downloadable, non-live items qualify; a stream cannot be stored to a
                    // file.
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // PendingIntents that differ only in extras are treated as the same by the
                        // system, so each gets a fresh request code and does not replace an
                        // earlier one.
                        int requestCode = IdGenerator.next();
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", PLAYER_MANAGE_PLAYLIST);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257241_PlaylistManager.getPrefsName());

                        if(title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                        }

                        // The load intent rebuilds the playlist from the same JSON file if the
                        // service has to recreate it.
                        Intent loadIntent = Radio257241_PlaylistManager.createLoadIntent(this, "Radio257241_playlist.json");

                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // Stops here with an error toast and reports the item as handled.
                        if(pendingPlay == null)
                        {
                            Toast msg = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            msg.show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes as a DOWNLOAD intent with autoplay on and the pending play intent
                        // attached.
                        if(cacheService != null)
                        {
                            cacheService.enqueueDownload(selectedItem.uri, false, true, pendingPlay);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }
            // Downloads without playing, directly or through an intent with autoplay off, with the
            // same eligibility rule as download-and-play.
            case MENU_GROUP_DOWNLOAD:
            {
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        if(cacheService != null)
                        {
                            cacheService.download(selectedItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                if(playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if(selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;
            }
            // Both play groups fall through to the same playTrack call.
            case MENU_GROUP_PLAY_LIVE_STREAM:
            case MENU_GROUP_PLAY_TRACK:
            {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            // Pauses only when the service holds this list and the row is its current track, so
            // pausing another row does nothing.
            case MENU_GROUP_PAUSE_TRACK:
            {
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = PLAYER_MANAGE_PLAYLIST;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }

                break;
            }
            case MENU_GROUP_STOP_TRACK:
            {
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = PLAYER_MANAGE_PLAYLIST;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                break;
            }
            // For the current track of this list, the service position and the stored progress are
            // both reset. For any other row only the cache's stored progress resets, and only when
            // the cache service is bound. Rows are redrawn only if something changed.
            case MENU_GROUP_RESET_TRACK:
            {
                if(audioService != null && playlist != null)
                {
                    boolean reset = false;

                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = PLAYER_MANAGE_PLAYLIST;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        reset = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }

                    if(reset)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            // Deletes the cached file through the bound service, or with a DELETE intent when it
            // is not bound.
            case MENU_GROUP_REMOVE_DOWNLOADED_FILE:
            {
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);

                    if(selectedItem != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteCache(selectedItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores the saved state, reads the launch flags, then either
     * loads, expands or builds the playlist. The order matters: the restored flags decide the load
     * age and refresh visibility.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        Intent intent;
        Display display;
        boolean playOnAttach = false;

        // The base class sets the content view, so the views looked up below exist after this
        // call.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257241_activity_title);

        // The transport controls are inflated into the stub; a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own root id.
            stub.setInflatedId(View.NO_ID);

            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);

        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list view must exist in the layout; playTrack and the receivers use it without a
        // null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved once; a later onCreate on the same instance does not look it up again.
        if(appNameRes == -1)
		{
			appNameRes = AppInfo.getAppNameRes(this);
		}

        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was running when the activity was recreated sets playOnAttach, which
            // forces a fresh playlist load (max age 0) so the track can be found again.
            if(pendingTrack != null)
            {
                playOnAttach = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null)
            {
                setTitleText(statusText);
            }

            // Refresh progress, refresh visibility and expandability are restored here, so the
            // menu and onRestart behave the same after rotation.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();

        boolean fromNotification = false;

        if(intent != null)
        {
            // The launch track is honoured only on a fresh start; a recreated activity sets it to
            // -1 so rotation does not replay.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from a notification returns to existing playback, so there is no auto-start.
        autoStartPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already busy, an expandable playlist is loaded from its file;
        // otherwise the playlist is built straight from resources and shown at once. While the
        // manager is busy, this activity waits for its broadcasts.
        if(!Radio257241_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257241_track_types, R.array.Radio257241_track_files);

            if(playlistExpandable)
            {
                refreshVisible = true;
                // 0 when a track-info fetch or dialog must be restored, otherwise 86400000 ms (24
                // hours).
                refreshPlaylist((showingTrackInfo || playOnAttach) ? 0 : 86400000L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio257241/radio_playlist_964542_661033_257241";
                // withResources attaches the track files, titles, descriptions and types directly,
                // so no service round trip is needed.
                expander = expander.withResources(this, R.array.Radio257241_track_files, R.array.Radio257241_track_titles, R.array.Radio257241_track_descriptions, R.array.Radio257241_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                // The service may not be bound yet; restoreListState then leaves the auto-start
                // flags for the connection callback.
                restoreListState();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                // On a fresh start, expandability is recomputed and the refresh item shown to
                // match; after recreation the restored values stand.
                refreshVisible = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257241_track_types, R.array.Radio257241_track_files);
            }

            // When the manager is expanding, refresh progress is shown until PLAYLIST_EXPANDED
            // arrives.
            if(Radio257241_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }

        // The hardware volume keys then control music volume on this screen even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 applies theme-derived colours until onToolbarSwatchReady supplies palette colours.
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs. The track-info dialog inflates a new view each time it is built,
     * and the progress dialog can cancel the running metadata fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
	{
        Dialog dialog;
        switch(id)
		{
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // infoView is replaced on every build, so onPrepareDialog and onSaveInstanceState
                // always use the view of the current dialog.
                infoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		                        {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        showingTrackInfo = false;
                                    }
		                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
		                        {
					                @Override
					                public final void onCancel(DialogInterface dialog)
					                {
						                showingTrackInfo = false;
					                }
		                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops and forgets the fetch; a late result from the cancelled task no
                // longer matters.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		                {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Without a running task the dialog is simply cancelled and stays
                                // cached.
                                if (pendingMetadataTask != null)
                                {
                                    pendingMetadataTask.cancel(true);
                                    pendingMetadataTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an icon or removes it, and keeps or removes the
     * refresh item. A refresh request waiting for the menu is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // shareVisible is never cleared in this class, so share is normally kept and pinned.
        if(shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The item reference is kept for updateRefreshItem and hideRefreshItem; it is set to null
        // when the item is removed, so those methods skip it.
        if(refreshVisible)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // Applies a progress request made before the menu existed.
            if(refreshSpinning)
            {
                updateRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through a base-class overload that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad when the base class signals a delayed ad load.
     */
    @Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Cancels a metadata fetch still running and drops the fetch and service references before the
     * activity goes away.
     */
    @Override
	protected void onDestroy()
	{
        if(pendingMetadataTask != null)
		{
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingTrack = null;
        // onStop has already unbound, so only the stale reference is dropped here.
        audioService = null;
		super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
	{
    }

    /**
     * Handles the options menu. Items not handled here, and the shuffle items, are also passed to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean handled = true;

        switch(item.getItemId())
		{
            // The shuffle items apply the mode silently and still report unhandled, so the base
            // class sees them too.
            case R.id.shuffle_mode_on:
            {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
                break;
            }
            // Repeat items need a playlist; without one the base class gets them.
            case R.id.repeat_mode_off:
            {
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}

                break;
            }
            case R.id.repeat_mode_single:
            {
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}

                break;
            }
            case R.id.repeat_mode_all:
            {
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}

                break;
            }
			// Always shows the no_current_track toast, whatever is playing.
			case R.id.goto_current_track:
			{
				Toast msg;

				msg = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				msg.show();

				break;
			}
			// Saves the scroll position first, so restoreListState returns to it when the expanded
			// playlist arrives.
			case R.id.refresh:
			{
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}
			// Shares what the service is playing, or else the playlist's current item, or else
			// just the app name.
			case R.id.share:
			{
				String title = "";

				// The service's now-playing text is used unless it is empty or equals the no_track
				// placeholder.
				if(audioService != null && audioService.hasTrack())
				{
					title = audioService.getNowPlayingText();

					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, title);
					}
					else
					{
						title = "";
					}

					AudioItem currentItem = audioService.getCurrentItem();

					// For live streams the stream address is appended after a space.
					if(currentItem != null && currentItem.type.isLiveStream())
					{
						if(title.length() > 0)
						{
							title += " ";
						}

						title += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a playing service, the playlist's current item is formatted instead.
					title = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Falls back to the app name when nothing else produced text.
				if(title.length() == 0)
				{
					title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);

				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
				}

				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

        // Unhandled items, including the shuffle ones, go to the base class, and its answer
        // decides the return value.
        if(!handled)
        {
            if(super.onOptionsItemSelected(item))
            {
                handled = true;
            }
		}

        return handled;
    }

    /**
     * Saves the list scroll on each pause so restoreListState can return to it.
     */
    @Override
    protected void onPause()
	{
		super.onPause();
		// Saved after super.onPause; the layout manager still holds the positions.
		savePosition();
		retaining = false;
    }

    /**
     * Fills the track-info dialog from the info fields, or for the progress dialog starts the
     * metadata fetch that fits the pending track. Runs on every show, so a recreated dialog is
     * refilled.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
        super.onPrepareDialog(id, dialog);

        switch(id)
		{
            case DIALOG_TRACK_INFO:
            {
                // Filled only while the dialog is marked showing and its view exists.
                if(showingTrackInfo && infoView != null)
                {
                    TextView t = (TextView) infoView.findViewById(R.id.title_text);

                    if(t != null)
					{
                        // An empty title falls back to the track_has_no_title string.
                        t.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section (artist, album, year, stream statistics, description) shows its
                    // heading, divider and text only when its field is non-empty, and is hidden
                    // otherwise.
                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    t = (TextView) infoView.findViewById(R.id.artist_text);

                    if(infoArtist != null && infoArtist.length() > 0)
                    {
                        if(heading != null)
						{
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null)
						{
                            line.setVisibility(View.VISIBLE);
                        }

                        if(t != null)
                        {
                            t.setText(infoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
						{
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null)
						{
							line.setVisibility(View.GONE);
                        }

                        if(t != null)
                        {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    t = (TextView) infoView.findViewById(R.id.album_text);

                    if(infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if(heading != null)
						{
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null)
						{
                            line.setVisibility(View.VISIBLE);
                        }

                        if(t != null)
                        {
                            t.setText(infoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
						{
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null)
						{
                            line.setVisibility(View.GONE);
                        }

                        if(t != null)
                        {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    t = (TextView) infoView.findViewById(R.id.year_text);

                    if(infoYear != null && infoYear.length() > 0)
                    {
                        if(heading != null)
						{
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null)
						{
                            line.setVisibility(View.VISIBLE);
                        }

                        if(t != null)
                        {
                            t.setText(infoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else
					{
                        if(heading != null)
						{
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null)
						{
                            line.setVisibility(View.GONE);
                        }

                        if(t != null)
                        {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) infoView.findViewById(R.id.shoutcast_text);

                    if(infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        if(heading != null)
						{
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null)
						{
                            line.setVisibility(View.VISIBLE);
                        }

                        if(t != null)
                        {
                            t.setText(infoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
						{
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null)
						{
                            line.setVisibility(View.GONE);
                        }

                        if(t != null)
                        {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    t = (TextView) infoView.findViewById(R.id.description_text);

                    if(infoDescription != null && infoDescription.length() > 0)
                    {
                        if(heading != null)
						{
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null)
						{
                            line.setVisibility(View.VISIBLE);
                        }

                        if(t != null)
                        {
                            t.setText(infoDescription);
                            t.setVisibility(View.VISIBLE);
                            // Only the description restores a scroll offset, because it sits in
                            // the scroll view.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

                            if(scrollView != null)
							{
                                // Posted so the scroll runs after layout, when the content height
                                // is known.
                                scrollView.post(new Runnable()
		                                {
                                            @Override
                                            public final void run()
                                            {
                                                scrollView.scrollTo(0, infoScrollY);
                                            }
                                        });
                            }
                        }
                    }
                    else
                    {
                        if(heading != null)
						{
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null)
						{
                            line.setVisibility(View.GONE);
                        }

                        if(t != null)
                        {
                            t.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            // Starts the fetch for pendingTrack; the task's callback goes through showTrackInfo,
            // which swaps the progress dialog for the info dialog.
            case DIALOG_PROGRESS:
            {
                // Captured in a final local so the listeners keep the track even after the field
                // is cleared.
                final AudioItem track = pendingTrack;

                if(track != null)
                {
                    // Live streams query the stream for statistics, asset files are read locally,
                    // and other items are fetched remotely.
                    if(track.type.isLiveStream())
                    {
                        // A stream url that failed before gets empty info straight away instead of
                        // another query.
                        if(isNewUrl(track.uri))
                        {
                            TrackInfoTaskListener metadataResult = new TrackInfoTaskListener()
                            {
                                public final void onTrackInfo(StreamInfo metadata)
                                {
                                    showTrackInfo(track, metadata);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(metadataResult);

                            pendingMetadataTask = task;
                            task.execute(new String[] { track.uri });
                        }
                        else
                        {
                            // StreamInfo.empty() makes fillTrackInfo show only title and
                            // description.
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        TrackInfoTaskListener metadataResult = new TrackInfoTaskListener()
                        {
                            public final void onTrackInfo(StreamInfo result)
                            {
                                showTrackInfo(track, result);
                            }
                        };

                        // Asset tracks are read through an AssetFileDescriptor from the app's
                        // assets.
                        if(track.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(metadataResult);

                            pendingMetadataTask = task;

                            try
                            {
                                AssetFileDescriptor fileDescriptor;
                                String folder;
                                String filename = track.uri;

                                folder = playlist != null ? playlist.folder : null;

                                // A non-empty folder is joined with a slash: folder "audio" and
                                // uri "a.mp3" give "audio/a.mp3".
                                if(!(folder == null || "".equals(folder)))
                                {
                                    filename = folder + "/" + filename;
                                }

                                // openFd throws IOException for a missing asset (and for a
                                // compressed one), which lands in the catch below.
                                fileDescriptor = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] { fileDescriptor });
                            }
                            catch(IOException e)
                            {
                                // On failure, the info dialog still appears with the local data,
                                // and the title is shown in a toast.
                                e.printStackTrace();
                                pendingMetadataTask = null;
                                pendingTrack = null;

                                if(uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
			                                {
                                                @Override
                                                public final void run()
                                                {
                                                    removeDialog(DIALOG_PROGRESS);
                                                    fillTrackInfo(track, StreamInfo.empty());
                                                    infoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                    showToast(track.title);
                                                }
                                            });
                                }
                            }
                        }
                        else
                        {
                            // Any other track is fetched by uri in the background.
                            RemoteMetadataTask task = new RemoteMetadataTask(metadataResult);

                            pendingMetadataTask = task;
                            task.execute(new String[] { track.uri });
                        }
                    }
                }
                else if(uiHandler != null)
                {
                    // With no track to fetch (for example after recreation), the progress dialog
                    // is removed right away.
                    uiHandler.post(new Runnable()
			            {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes the ringtone assignment when storage permission is granted, using the stored track
     * index. Pending state is cleared whatever the result.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        switch(requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                // An empty result array means the request was interrupted, which counts as denied.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case PERMISSION_REQUEST_ALARM:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
        }

        // Cleared after every result, including ones handed to the base class.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * When the activity returns from stopped and the playlist is expandable, it refreshes ads and
     * reloads or re-expands the playlist according to the manager's last status.
     */
    @Override
    protected void onRestart()
	{
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();
            // EXPANDED re-expands from resources; SAVED reloads the file with a 24-hour (86400000
            // ms) max age. Other statuses do nothing.
            PlaylistStatus status = Radio257241_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                refreshPlaylist(86400000L);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
	{
        final Object retain;
        retaining = true;
        retain = super.onRetainCustomNonConfigurationInstance();
        return retain;
    }

    /**
     * Saves the track-info state, the refresh flags, the expandability and the title text so
     * onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
	{
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a fetch is pending; onCreate uses it to restart the fetch.
        if(pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog shows; otherwise no key is
        // written and onCreate defaults it to 0.
        if(showingTrackInfo && infoView != null)
        {
            View v = infoView.findViewById(R.id.scrollview);

            if(v != null)
			{
                infoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        // The refresh flags are restored in onCreate, before the menu is built.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshVisible);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

	/**
	 * Reads the player type, binds the audio service unless bound or binding, registers the three
	 * local receivers once each, then syncs the controls. onStop undoes the binding and the
	 * receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		Intent bindIntent;

		// serviceBinding stays set after a bind starts, so a second onStart before the connection
		// completes does not bind again.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type are
			// carried to the service through this intent.
			bindIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", PLAYER_MANAGE_PLAYLIST);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop sets it back to null
		// after unregistering, which keeps register and unregister paired.
		if(audioReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
			// Filters with a category match only broadcasts that include every listed category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Syncing here covers a service that was already bound; the first bind syncs from the
		// connection callback instead.
		syncPlaybackUi();
	}

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
     * cache sync, unbinds the service, and unregisters the receivers.
     */
    @Override
    protected void onStop()
	{
        super.onStop();

        // Skipped while the manager is busy, so two saves do not overlap.
        if(playlistExpandable)
        {
            if(!Radio257241_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only a completed bind is undone; binding is cleared together with bound.
        if(serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title and seek bar references are dropped, so the next syncPlaybackUi looks them up
        // and sets the title again.
        titleView = null;
        seekBar = null;
        // Collapses any refresh progress, since no receiver will hide it while stopped.
        hideRefreshItem();
    }

	/**
	 * Paints the controls with the palette colour when one was found, then applies the text
	 * colour; -1 means no palette colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no palette colour, so the controls keep their background.
		if(swatchColor != -1)
		{
			this.swatchColor = swatchColor;

			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

			if(controlsView != null)
			{
				controlsView.setBackgroundColor(this.swatchColor);
			}
		}

		// Passes the text colour through even when it is -1, which makes applyToolbarColors fall
		// back to the theme.
		applyToolbarColors(textColor);
	}

	/**
	 * Uses the shared audio main layout, which holds the recycler, the controls stub and the ad
	 * layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    /**
     * Background pass that brings each row's cache state in line with the files on disk and the
     * service's playback. It returns whether anything changed, so the rows are redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask
	{
    	/**
    	 * Must be assigned before execute; doInBackground reads it without a null check.
    	 */
    	Radio257241 activity;

		/**
		 * Walks the playlist until the end or until cancelled, reading the activity's fields from
		 * the worker thread.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean isDirty = false;

			if(!(activity.playlist == null || activity.cacheService == null))
			{
				CacheItem item;
				CacheItem.CacheState currentState;
				// autoDownload gates whether cached flags are kept; autoRemove gates whether
				// queued items start downloading.
				boolean autoDownload = CacheSettings.isCacheEnabled();
				boolean autoRemove = CacheSettings.isDownloadEnabled();

				// With a service, playback status is also mirrored; without one, only file state
				// is checked in the second loop.
				if(activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in for the current
					// item, so no row matches it.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for(int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
					{
						AudioItem albumTrack = activity.playlist.getItem(i);

						if(albumTrack != null)
						{
							String albumTrackUrl = albumTrack.uri;
							boolean sameTrack = albumTrack.isSameAs(currentItem);

							// Only items the cache knows as downloaded have a cache item to
							// reconcile.
							if(activity.cacheService.isDownloaded(albumTrackUrl))
							{
								item = activity.cacheService.getCacheItem(albumTrackUrl);

								// A cached flag is dropped when caching is off or the file is
								// gone.
								if(item.cached)
								{
									// Both conditions must hold to keep the flag.
									if(!(autoDownload && activity.isFileCached(item.fileName)))
									{
										activity.cacheService.setFlag(albumTrackUrl, false);
										isDirty = true;
									}
								}
								else if(item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded item whose file is present with caching on gets
									// flagged as cached; otherwise it goes back to NONE. Either
									// way the row changes.
									if(autoDownload && activity.isFileCached(item.fileName))
									{
										activity.cacheService.setFlag(albumTrackUrl, true);
									}
									else
									{
										activity.cacheService.setStatus(albumTrackUrl, CacheItem.CacheState.NONE);
									}

									isDirty = true;
								}

								// Read after the adjustments above, from the same item object.
								currentState = item.state;

								// Queued items start downloading only if they are downloadable and
								// not live.
								if(autoRemove && currentState == CacheItem.CacheState.QUEUED)
								{
									if(albumTrack.isDownloadable() && !albumTrack.type.isLiveStream())
									{
										activity.cacheService.download(albumTrack.uri);
									}
								}
								else if((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack))
								{
									// Rows still marked playing or streaming that are no longer
									// the service's current track become STOPPED.
									activity.cacheService.setStatus(albumTrackUrl, CacheItem.CacheState.STOPPED);
									isDirty = true;
								}
							}

							// The current track of this list mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// the status as it was.
							if(samePlaylist && sameTrack)
							{
								// isStreaming tells a network stream from a local file.
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(albumTrackUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(albumTrackUrl, CacheItem.CacheState.PLAYING);
									}

									isDirty = true;
								}
								else if(activity.audioService.isPaused())
								{
									// Paused keeps its own status, so the row can show a resumable
									// state.
									activity.cacheService.setStatus(albumTrackUrl, CacheItem.CacheState.PAUSED);
									isDirty = true;
								}
							}
						}
					}
				}
				else
				{
					// The same file reconciliation without any playback mirroring.
					for(int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
					{
						AudioItem albumTrack = activity.playlist.getItem(i);

						if(albumTrack != null)
						{
							String albumTrackUrl = albumTrack.uri;

							if(activity.cacheService.isDownloaded(albumTrackUrl))
							{
								item = activity.cacheService.getCacheItem(albumTrackUrl);

								if(item.cached)
								{
									if(!(autoDownload && activity.isFileCached(item.fileName)))
									{
										activity.cacheService.setFlag(albumTrackUrl, false);
										isDirty = true;
									}
								}
								else if(item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(autoDownload && activity.isFileCached(item.fileName))
									{
										activity.cacheService.setFlag(albumTrackUrl, true);
									}
									else
									{
										activity.cacheService.setStatus(albumTrackUrl, CacheItem.CacheState.NONE);
									}

									isDirty = true;
								}
							}
						}
					}
				}
			}

			// Boxed, so onPostExecute can cast the Object result back.
			return new Boolean(isDirty);
		}

		@Override
		protected final void onCancelled()
		{

		}

		/**
		 * Runs on the main thread and redraws the rows if the pass changed anything and was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean isDirty = (Boolean) result;

			// The list may be gone after the activity has stopped, hence the check.
			if(!isCancelled() && isDirty && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter;

				adapter = activity.playlistView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Reflects service broadcasts in the controls, but ignores them unless the service holds this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
        {
           String action = intent.getAction();

           // Broadcasts about another list are ignored, so they never change this screen.
           if(!isPlayingThisPlaylist())
           {
               return;
           }

           if("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);

				// The state extra must name an AudioService.PlaybackState constant; valueOf throws
				// for null or unknown names.
				switch(AudioService.PlaybackState.valueOf(stateName))
				{
					// Paused shows the play button and starts the blinking time.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if(blinkTimer != null)
						{
							blinkTimer.start();
						}

						break;
					}
					// Playing syncs the title and progress loop, shows pause and stops the
					// blinking.
					case Playing:
					{
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}
					// Preparing shows the new title, shows pause, and zeroes the seek bar and time
					// before playback starts.
					case Preparing:
					{
						if(audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetBlink();

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}
					// Stopped resets progress and blanks the title unless it already shows
					// no_track.
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlink();

						// Keeping no_track visible avoids replacing the placeholder with an empty
						// title.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}

						break;
					}
				}

				// Rows are redrawn after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
           else if("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
           {
			   // The seek position in milliseconds is formatted for the time view; the seek bar is
			   // moved only when it is cached.
			   if(seekBar != null)
			   {
				   int newPos = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);

				   seekBar.setProgress(newPos);
				   setTimeText(TimeFormatter.format(newPos));
			   }
			   else
			   {
				   int newPos = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);

				   setTimeText(TimeFormatter.format(newPos));
			   }
           }
           else if("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		   {
			   // An empty text becomes no_track. While stopped, a title other than no_track is
			   // replaced by an empty one, matching the Stopped case.
			   String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");

			   if(text == null || text.length() == 0)
			   {
				   text = getString(R.string.no_track);
			   }
			   else if(audioService != null)
			   {
				   // For example, after a stop with "Song" showing, a new text arrives blank
				   // rather than replacing the title.
				   if(audioService.getState() == AudioService.PlaybackState.Stopped)
				   {
					   if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					   {
						   text = "";
					   }
				   }
			   }

			   setTitleText(text);
           }
           else if("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
		   {
			   // Error messages replace the title text; a null message leaves the title as it is.
			   String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");

			   if(message != null)
			   {
				   setTitleText(message);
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

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

   /**
    * Takes the playlist manager's results. A loaded or expanded list is merged into the service
    * and shown, a missing file triggers expansion, and an expansion error hides the refresh
    * progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
		@Override
		public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

			if("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the playlist field is replaced: true when the service has no list or
            // holds the list this activity showed until now.
            boolean playlistPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            // A loaded list gets repeat OFF and the saved shuffle mode.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio257241_PlaylistManager.getLoadedPlaylist();

            if(loadedPlaylist != null)
		    {
		        // The loaded list replaces this activity's, and the order below matters: merge
		        // carries the service's index into it before the adapter shows it.
		        playlist = loadedPlaylist;
		        playlist.repeatMode = repeatMode;
		        playlist.shuffleMode = shuffleMode;
				mergePlaylist(playlist);
				restoreListState();
				// The merged list is written back to the file.
				savePlaylist();

				// When the service had no list or this one, it is pointed at the new instance.
				if(playlistPlaying)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_MANAGE_PLAYLIST;
				}

				// The blink restart below mirrors the connection callback for a service paused on
				// this list.
				syncPlaybackUi();

				if(audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
				{
					if(blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}
         }
         else if("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // A missing or stale file is rebuilt from the resource arrays and then saved by the
            // manager.
            expandPlaylist();
         }
         else if("com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Handled like PLAYLIST_LOADED but without saving; the expand intent already asked the
            // manager to save after expanding.
            boolean playlistPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			Playlist loadedPlaylist = Radio257241_PlaylistManager.getLoadedPlaylist();

            if(loadedPlaylist != null)
			{
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				mergePlaylist(playlist);
				restoreListState();

				if(playlistPlaying)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_MANAGE_PLAYLIST;
				}
            }

            // Expansion has finished, so the refresh progress is hidden even if no list came back.
            hideRefreshItem();
         }
         else if(!"com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "com.mivorio.dev661033.app964542.Radio257241.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status extra must name a PlaylistStatus constant; valueOf throws otherwise.
            String message = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");

            if(message != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(message);

               switch(status)
               {
                  // Only an expansion error needs handling here: it hides the refresh progress
                  // that expandPlaylist showed.
                  case ERROR_EXPANDING:
                  {
                     hideRefreshItem();
                     break;
                  }
               }
            }
         }
      }
   }
}
