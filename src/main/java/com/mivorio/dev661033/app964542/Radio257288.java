/*
 * Runs the radio screen: it gets a playlist from the resource arrays or from a JSON file handled
 * by Radio257288_PlaylistManager, shows it in a RecyclerView, and controls a bound AudioService by
 * sending it action intents. onStart binds the audio service and registers three local broadcast
 * receivers, and onStop undoes both, so service and playlist-manager events reach the UI only
 * while the screen is started. Playlist-manager broadcasts replace the playlist field, and
 * copyPlaylistFromService lines it up with whatever the service is playing. Context-menu and
 * options-menu items lead to several flows: setting a ringtone after permission prompts, sharing,
 * a two-dialog track-info lookup, and cache downloads. The shared fields carry each flow across
 * callbacks and recreation: playlist, audioService, the pending ringtone type and index, and the
 * track-info strings.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both the item-click and the
 * context-menu listener of PlaylistAdapter; refreshList passes this activity to the adapter for
 * all three roles.
 */
public class Radio257288 extends MivorioActivity 
	implements 
		android.view.View.OnClickListener,
		PlaylistAdapter.ItemClickListener, 
		PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultFlag = true; 
	/**
	 * Holds the last text given to setTrackTitle, even when no title view exists. It is saved as
	 * "StatusText" and restored in onCreate, and the Stopped handling compares it with
	 * R.string.no_track.
	 */
	private String statusText;
	/**
	 * Static, so every instance of this screen shares one checker; only isParentReachable uses it.
	 */
	private static ParentChecker parentHelper = new ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it each
	 * time the dialog is shown, and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields below hold what dialog 2 displays. fetchTrackInfo sets them and
	 * onSaveInstanceState and onCreate carry them across recreation, so a reopened dialog shows
	 * the same text without a new lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info lookup is running behind progress dialog 3. It is saved as
	 * "GettingTrackInfo", so a recreated activity knows a lookup was under way and loads the
	 * playlist with a zero max age.
	 */
	AudioItem pendingItem;
	/**
	 * StreamInfoTask, AssetMetadataTask and RemoteMetadataTask are all stored here, so this is the
	 * one lookup that cancelling dialog 3 or onDestroy can stop.
	 */
	TrackInfoTask pendingTask;
	/**
	 * StreamInfoCallback.onError writes this for two status-page error codes. isNewFailedUrl
	 * compares against it, so a live stream that failed is not queried again. It is saved under
	 * the key "LastBad7Html".
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. When
	 * true, onStop saves the playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a first launch that did not come from a notification. The service connection or
	 * refreshList uses it at most once to start track 0, then clears it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Present only when the options menu keeps the refresh item. When it is null,
	 * showRefreshAction records the request in progressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress was asked for before the menu existed; onCreateOptionsMenu
	 * shows it once the item is available. Saved in instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and saved in instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open; its OK button and cancel listener clear it. After recreation, a
	 * true value makes onCreate load the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means the app-name resource is not resolved yet; onCreate fills it through AppInfo.
	 */
	int appNameRes = -1;
	/**
	 * Holds the internal ringtone code: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The
	 * same number serves as the context-menu group and the permission request code, and it is
	 * always cleared together with pendingItemIndex.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Playlist position of the track waiting for a ringtone permission, or -1.
	 */
	private int pendingItemIndex = -1;
	private CacheLoader cacheSession;
	private CacheSyncTask cacheSyncTask;
	/**
	 * onStart overwrites this from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * showToast makes one Toast and reuses it, replacing its text on each call.
	 */
	private Toast toast = null;
	/**
	 * Used as the accent until applyThemeColor replaces it; the dark variant starts as the same
	 * value.
	 */
	private int accentColor = -536870913;
	private int accentDarkColor = accentColor;
	private int toolbarColor;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which
	 * requests onContextItemSelected acts on. Share starts enabled and the three sound types start
	 * disabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true, the share item is promoted to an always-visible toolbar action; otherwise it is
	 * removed from the menu.
	 */
	private boolean shareAsAction = true;
	/**
	 * Flipped on every blink tick to alternate the elapsed time's visibility.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with no looper argument, so it posts to the thread that builds the activity, the
	 * main thread. fetchTrackInfo and onPrepareDialog use it to touch dialogs from there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured once in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
	 * saved state; -1 means none. It is played at most once and wins over autoPlayOnStart.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Receives the AudioService from the binder's serviceRef. It then lines up the service's
	 * playlist with this screen's and may start an auto-play track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder audioBinder = (ServiceBinder) binder;
			audioService = (AudioService) audioBinder.serviceRef.get();
			// The flag and the field are set before syncPlayerUi, because syncPlayerUi reads
			// audioService to fill in the title and time.
			serviceBound = true;
			syncPlayerUi();

			// On return to a track of this playlist that is still paused, the blinking time
			// display starts again.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			// Playlists are reconciled only once both exist. If the service has a non-empty list
			// that isSameAs ours, its object is adopted so the current index and state are shared.
			// If it has none, ours is given to it. If it holds some other list, nothing changes.
			if (playlist != null && audioService != null)
			{
				Playlist sp = audioService.getPlaylist();

				if (sp != null && sp.size() != 0) 
				{

					if (playlist.isSameAs( sp ))
					{
						// From here on, this screen and the service share the same Playlist
						// instance.
						playlist = sp;
						// 3 is the player type used by the radio screen
						audioService.playerType = 3;
						
						audioService.setAutoPlay( false );
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist( sp );
					}
					
				} // Service Playlist is good
				else
				{
					// A service with no playlist, or an empty one, receives this screen's list
					// without auto-play.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
				}
				
				boolean playingList = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this is true when the service is stopped, or paused
				// on another list. For example, paused on this list gives false, so auto-play does
				// not override a paused track.
				boolean playingFirstTrack = audioService.isStopped() || (audioService.isPaused() && !playingList);
				if (autoPlayTrack >= 0)
				{
					if (playingFirstTrack)
						playTrack( autoPlayTrack );
					// Both auto-play requests are cleared whether or not a track started, so each
					// launch auto-plays at most once.
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (playingFirstTrack)
						playTrack( 0 );
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	/**
	 * On connect it stores the cache service and points it at the shared cache file, then
	 * prefetches this screen's cache file. On disconnect it drops cacheBound and cacheSession.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder cacheBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.prefetchCache("Radio257288_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips visibility. Starting from blinkVisible false, the first tick hides
			// the time, the second shows it, and so on until blinker.stop().
			if (timeCurrentView != null)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the time display once a second while playing. It reposts itself on the seek bar if
	 * there is one, otherwise on the time view, and stops rescheduling once the service is no
	 * longer playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			int position;

			if (audioService != null)
			{
				if (seekBar != null)
				{
					position = audioService.getPosition();

					// A position of -1 means the service has none; the text shows "0:00" and the
					// seek bar is handed -1 as is.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}

				// No Seek Bar
				position = audioService.getPosition();

				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Builds "title (artist, album, year)" from the parts that are present, then adds the URI when
	 * the item has a shareable one. With no title it uses the URI alone. Example: title "Song", no
	 * artist, album "A", year "1999" gives "Song (A, 1999)". The result is always wrapped in
	 * R.string.listening_to, even when the description is empty.
	 */
	private String describeTrack(AudioItem trackInfo)
	{
		String trackDescription = "";
		String part;

		if (trackInfo != null)
		{
			String title = trackInfo.title;
			if (title != null && title.length() > 0)
			{
				String artist = trackInfo.artist;
				String album = trackInfo.album;
				String year = trackInfo.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				part = title;
				if (hasArtist || hasAlbum || hasYear)
				{
					part += " (";
					if (hasArtist)
					{
						part += artist;
						if (hasAlbum)
							part += ", " + album;

						if (hasYear)
							part += ", " + year;
					}
					else if (hasAlbum)
					{
						part += album;
						if (hasYear)
							part += ", " + year;
					}
					else if (hasYear)
					{
						part += year;
					}
					part += ")";
				}
				if (trackInfo.hasShareableUri())
				{
					if (part.length() > 0)
						part += " ";

					part += trackInfo.uri;
				}
				trackDescription = part;
			}
			else if (trackInfo.uri != null && trackInfo.uri.length() > 0)
			{
				trackDescription = trackInfo.uri;

			}
		}

		part = trackDescription;

		return getString(R.string.listening_to, part);
	}

	/**
	 * Records the pending request first, because the permission dialog and
	 * onRequestPermissionsResult finish the work later. If storage write permission is missing, it
	 * asks with ringtoneType (1 to 3) as the request code. If the permission is granted, it sets
	 * the sound at once and clears the pending values.
	 */
	private void requestRingtonePermission(int ringtoneType, int pos)
	{
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = pos;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface uiInterface, int which)
							{
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the internal ringtone code;
									// onRequestPermissionsResult turns it back into a
									// RingtoneManager type.
									ActivityCompat.requestPermissions(
											Radio257288.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRingtoneType = -1;
									pendingItemIndex = -1;
									break;
								default:
									pendingRingtoneType = -1;
									pendingItemIndex = -1;
									break;
								}
							} // onClick
						}
						,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface uiInterface)
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							} 
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		}
		else
		{ // We have the permission
			// Internal codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any
			// other value sets nothing, but the pending values are still cleared below.
			switch (ringtoneType)
			{
			case 1:
				setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(pos, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read Radio257288_playlist.json if it is no older than
	 * maxAgeMillis. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent(
				"com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.action.LOAD", 
				null,
				this,
				Radio257288_PlaylistManager.class);
		loadIntent.putExtra(
				"com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", 
				"Radio257288_playlist.json");
		loadIntent.putExtra(
				"com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);

		startService(loadIntent);
	}
	
	/**
	 * Clears the pending lookup, then posts the UI work to the main thread, because
	 * StreamInfoCallback calls it with task results as well as directly from onPrepareDialog. The
	 * posted work dismisses progress dialog 3, fills the trackInfo fields and opens dialog 2.
	 */
	private void fetchTrackInfo(final AudioItem item, final StreamInfo info)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// 3 is the "getting track info" progress dialog
					removeDialog(3);
					String text;

					// An identity check against StreamInfo.empty(), the value passed when no
					// lookup was made or it failed. For any other value the station details are
					// shown.
					if (info != null && info != StreamInfo.empty())
					{
						String eol = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
						{
							// The song title goes two line breaks below the item title, for
							// example "Station", a blank line, then "Song Name".
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						}
						else
							trackInfoTitle = item.title;

						text = "";

						// A non-zero status reports the station as online. The lines that follow
						// give current and unique listeners, the peak, the maximum and the
						// bitrate, separated by the platform line separator.
						if (info.status != 0)
							text += getString(R.string.metadata_status_online) + eol;
						else
							text += getString(R.string.metadata_status_offline) + eol;

						text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
						text += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
						text += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
						text += getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = text;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// 2 is the track info dialog
					showDialog(2);

					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on both this screen's playlist and the service's playlist, since they can be
	 * different objects. The mode name is stored as PLAYLIST_MODE, which getPlaybackMode reads
	 * first, and commit() writes it synchronously.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist sp = null;

		if (audioService != null)
			sp = audioService.getPlaylist();

		if (sp != null)
			sp.shuffleMode = shuffleMode;

		SharedPreferences presets = getPrefs();

		if (presets != null)
		{
			SharedPreferences.Editor editor = presets.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The service applies the repeat mode through setRepeatMode, the local playlist gets it
	 * directly, and its name is stored as REPEAT_MODE in the same preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences presets = getPrefs();

		if (presets != null)
		{
			SharedPreferences.Editor editor = presets.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by the `which` argument.
	 * Dismissing the dialog by back or an outside touch reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener cl, DialogInterface.OnCancelListener cancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, cl)
				.setNegativeButton(android.R.string.cancel, cl)
				.setOnCancelListener(cancel)
				.create()
				.show();
	}

	/**
	 * Play and pause take the same place, and only one is visible at a time. Pause shows only when
	 * playback is in progress and the service is playing this screen's list. If it is playing
	 * another screen's list, Play is shown.
	 */
	private void updateControls(boolean playbackInProgress)
	{
		boolean playing = playbackInProgress && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{		
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{		
			if (playing)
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
	 * False when there is no cache service or the name is null or empty. Otherwise the cache
	 * service resolves the name to a path, which is checked on disk.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * True for a non-null URL that differs from lastFailedUrl. Null gives false, so
	 * onPrepareDialog skips the network lookup for it.
	 */
	private boolean isNewFailedUrl(String url)
	{
		boolean islive = url != null;

		if (islive)
		{
			islive = !url.equals(lastFailedUrl);
		}

		return islive;
	}

	/**
	 * The positive button opens the system screen for modifying settings, scoped to this package.
	 * The pending values stay set, so onActivityResult can continue the ringtone flow. Any other
	 * outcome clears them.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int pos)
	{
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = pos;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface uiInterface, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent gotoAppSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							gotoAppSettings.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
							// The result arrives in onActivityResult with request code 50
							startActivityForResult( gotoAppSettings, 50 );
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
						default:
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}
				,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface uiInterface)
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					} 
				});
	}

	/**
	 * Empty or null text is ignored. Otherwise the single cached Toast gets the new text and is
	 * shown.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Finds the time view the first time it is needed and caches it; if the layout has no such
	 * view, nothing happens.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * A swatchColor of -1 means "use the toolbar theme's primary color"; if the theme attribute is
	 * absent, accentColor keeps its current value. The dark accent comes from the theme's accent,
	 * falling back to accentColor. The play, pause and stop icons and the title and time text are
	 * then tinted with accentColor.
	 */
	private void applyThemeColor(int swatchColor)
	{
		int themeResId;

		if (swatchColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeAttribute(
					this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme( this, toolbarTheme ));
				accentColor = swatchColor;
			}
		}
		else
		{
			accentColor = swatchColor;
		}

		accentDarkColor = accentColor;

		themeResId = ThemeUtils.getThemeAttribute(
				this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			accentDarkColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme( this, themeResId ), accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null)
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null)
		{
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);

		if (currentTime != null)
		{
			currentTime.setTextColor(accentColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);

		if (stopButton != null)
		{
			stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the track is not a live stream, and the device has telephony (ringtone type only). It then
	 * hands the item, folder and type to SetRingtoneService. Each failed check shows a long toast
	 * instead.
	 */
	private void setRingtone(int pos, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{

			if (playlist != null)
			{
				AudioItem trackInfo = null;

				if (playlist.isValidIndex(pos))
					trackInfo = playlist.getItem(pos);

				if (trackInfo != null)
				{
					if (trackInfo.type.isLiveStream() == true)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean telephonySupported = hasTelephony();

						if (!telephonySupported && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", trackInfo );
							intent.putExtra( "com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService( intent );
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}

			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * statusText is updated even when no title view exists, so the text survives in saved state.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
		{		
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Sets the current index on this screen's playlist and takes the track from the adapter so it
	 * only plays a position that exists. It hands the playlist to the service and sends a play
	 * intent with the index. recyclerView must already be set, which onCreate does.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;

		if (adapter != null)
			track = adapter.getItem(position);

		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the cached view makes syncPlayerUi fetch the new now-playing text, because
			// it only sets the title when trackTitleView is null.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				// If not bound yet, it binds with the same intent; the connection callback then
				// calls syncPlayerUi.
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				syncPlayerUi();
		}
	}

	/**
	 * Takes RingtoneManager constants (1, 2 and 4), not the internal 1 to 3 codes, and throws
	 * IllegalArgumentException for anything else. setRingtone only calls it with the converted
	 * types.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int labelRes;

		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			labelRes = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelRes = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelRes);
	}

	private static String getAnalyticsEventName()
	{
		// "Radio".toLowerCase() gives "radio", so the result is "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds a bare playlist shell with this screen's path, the saved shuffle mode, repeat OFF and
	 * the class name as id, and stores it as the manager's current playlist before starting the
	 * EXPAND action. The manager fills it from the four resource arrays, saves it to the JSON
	 * file, and reports PLAYLIST_EXPANDED. Meanwhile the refresh progress is shown.
	 */
	private void expandPlaylist()
	{
		Intent loadIntent = new Intent(
				"com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.action.EXPAND", 
				null,
				getApplicationContext(),
				Radio257288_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio257288/radio_playlist_964542_661033_257288";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio257288_PlaylistManager.setCurrentPlaylist( expander.build() );

		loadIntent.putExtra( 
				"com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Radio257288_track_files );
		loadIntent.putExtra( 
				"com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Radio257288_track_titles );
		loadIntent.putExtra( 
				"com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Radio257288_track_descriptions );
		loadIntent.putExtra( 
				"com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Radio257288_track_types );
		loadIntent.putExtra( 
				"com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", 
				"Radio257288_playlist.json");
		loadIntent.putExtra(
				"com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true );

		startService( loadIntent );

		showRefreshAction();
	}

	private void refreshList()
	{
		if (recyclerView == null)
			return;

		PlaylistAdapter adapter;

		// The adapter is created on the first call only; later calls swap the playlist into the
		// existing adapter.
		if (recyclerView.getAdapter() == null)
		{
			adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio257288);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = 
				getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			// "listIndex" is written by savePlaybackState into this activity's own preferences, so
			// the list reopens at the first fully visible row it had.
			int firstItemVisible = preferences.getInt("listIndex", 0 );

			if (layoutManager != null)
				layoutManager.scrollToPosition(firstItemVisible);
		}

		// Repeats the auto-play logic of the service connection, for the case where the service
		// was bound before the playlist existed. Whichever runs first with both present clears the
		// flags.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingList = playlist.isSameAs(audioService.getPlaylist());
				boolean playingFirstTrack = 
						audioService.isStopped() 
						||
						audioService.isPaused() 
						&& 
						!playingList;

				if (playingFirstTrack)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{	
				boolean playingList = playlist.isSameAs(audioService.getPlaylist());
				boolean playingFirstTrack = 
						audioService.isStopped() 
						||
						audioService.isPaused() 
						&& 
						!playingList;

				if (playingFirstTrack)
				{	
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes. It is separate from
	 * getPreferences(), which holds the list position and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Carries the service's playback position into a freshly loaded playlist. If the service is on
	 * a list that matches neither the old nor the new one, it returns early and leaves the service
	 * alone. Otherwise it copies the service's playback state and hands newPlaylist to the
	 * service. With no service playlist, newPlaylist is simply handed over.
	 */
	private void copyPlaylistFromService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();

				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// The service's index is reused while it still points at the service's current
					// item. Otherwise the current item is searched in newPlaylist by item, then by
					// URI, and -1 (not found or no item) leaves the index as it was.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Runs in the background to bring the cache records in line with the files on disk and with
	 * what the service is playing. It returns whether anything changed, so onPostExecute can
	 * redraw the list. The activity field must be assigned before execute(); onStop cancels the
	 * task, and the loops check isCancelled on each track.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio257288 activity;

		@Override protected final void onCancelled()
		{

		}

		@Override protected final Object doInBackground(Object[] params)
		{
			boolean cacheChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean keepTrack;
				boolean manageCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playingList = 
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = null;

					// When the service plays another list, the current item is the empty
					// placeholder, so keepTrack stays false for every row of this list.
					if (playingList)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int count = activity.playlist.size();

					for (int trackIndex = 0;
							trackIndex < count && !isCancelled(); 
							trackIndex++)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);

						if (item != null)
						{
							String pathOrUrl = item.uri;

							keepTrack = item.isSameAs(currentItem);

							if (activity.audioCacheService.isDownloaded(pathOrUrl))
							{
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(pathOrUrl);

								// A record marked cached whose file is gone, or any cached record
								// while cache management is off, loses its flag.
								if (cacheItem.cached)
								{
									if (!(manageCache && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setFlag(pathOrUrl, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (manageCache && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setFlag(pathOrUrl, true);
									}
									else
									{
										activity.audioCacheService.setStatus(pathOrUrl, CacheItem.CacheState.NONE);
									}

									cacheChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Auto-downloading?
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && item.type.isLiveStream() == false)
									{
										activity.audioCacheService.download( item.uri );
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& !(playingList && keepTrack))
								{
									activity.audioCacheService.setStatus(pathOrUrl, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}

							} // Downloaded

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service takes the
							// continue and leaves the change flag untouched.
							if (playingList && keepTrack)
							{
								if (activity.audioService.isPlaying() == true)
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(pathOrUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(pathOrUrl, CacheItem.CacheState.PLAYING);
									}
								}
								else if (activity.audioService.isPaused() == true)
								{
									activity.audioCacheService.setStatus(pathOrUrl, CacheItem.CacheState.PAUSED);
								}
								else
								{
									continue;
								}

								cacheChanged = true;
							}

						} // item != null
					} // trackIndex < count
				} // activity.audioService != null

				// Audio Service is null:
				else
				{
					int count = activity.playlist.size();

					for (int trackIndex = 0;
							trackIndex < count && !isCancelled(); 
							trackIndex++)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);

						if (item != null)
						{
							String pathOrUrl = item.uri;

							if (activity.audioCacheService.isDownloaded(pathOrUrl))
							{
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(pathOrUrl);

								if (cacheItem.cached)
								{
									if (manageCache && activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}

									activity.audioCacheService.setFlag(pathOrUrl, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (manageCache && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setFlag(pathOrUrl, true);
									}
									else
									{
										activity.audioCacheService.setStatus(pathOrUrl, CacheItem.CacheState.NONE);
									}
								}

								cacheChanged = true;
							} //  isDownloaded
						} // track != null
					} // For (all tracks)

				} // activity.audioService == null
			} // activity.playlist != null

			return new Boolean(cacheChanged);
		}

		@Override protected final void onPostExecute(Object result)
		{
			Boolean cacheChanged = (Boolean) result;

			// The cancel check keeps a task cancelled in onStop from touching the adapter; the
			// list is redrawn only if some record changed.
			if (!isCancelled() && cacheChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		} // onPostExecute
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry encodes the action in its group id and the track position in its item id;
	 * onContextItemSelected decodes both. The ringtone entry also needs telephony, and track info
	 * needs a non-null item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos)
	{
		if (playlist != null && playlist.isValidIndex(pos))
		{
			AudioItem track = playlist.getItem(pos);

			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ( ringtoneAllowed )
			{
				if ( hasTelephony() )
				{
					menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if ( notificationSoundAllowed )
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);

			if ( alarmSoundAllowed )
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);

			if ( shareAllowed )
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50: // Returned from the write settings screen
		{
			// The ringtone flow continues only if the user granted settings access and a request
			// is still pending; requestRingtonePermission then checks storage permission.
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingItemIndex != -1)
				{
					requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}

		// Case 50 has no break, so the superclass receives every result, including code 50.
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
			// Play hands this screen's playlist to the service and plays its current index, or
			// index 0 when there is no playlist.
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra(
							"com.mivorio.dev661033.app964542.extra.TRACK_INDEX", 
							(playlist != null ? playlist.getCurrentIndex() : 0) );
					playIntent.putExtra(
							"com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 
							3);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				// Previous and next go to the service only while it plays this list. Otherwise
				// they just move the local current index and redraw the rows.
				if (isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter;
					adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter;
					adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;


			case R.id.indicator_shuffle:
			{
				// getPlaybackMode reads the saved preference first, so the toggle flips the
				// persisted mode even if the playlist object holds another one.
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			break;

			case R.id.indicator_repeat:
			{
				// A missing playlist or repeat mode counts as OFF, so the cycle runs OFF to
				// ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				if (playlist != null && playlist.repeatMode != null)
					repeatMode = playlist.repeatMode;

				switch (repeatMode)
				{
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

				break;
			}

			} // View#Id
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{		
		boolean isHandled;

		// The item id carries the playlist position set by menu.add in onCreateItemContextMenu; -1
		// means the item was not built that way and goes to the superclass.
		int pos = item.getItemId();

		if (pos != -1)
		{
			boolean playingList;
			boolean itemPlaying;

			isHandled = true;

			switch (item.getGroupId())
			{
			case 1: // Ringtone
			{
				if (ringtoneAllowed)
				{
					// From API 23 on, setting a sound needs the user to allow writing system
					// settings. That grant is obtained first, and storage permission is requested
					// afterwards.
					if ( canWriteSettings() )
					{
						requestRingtonePermission( 1, pos );
					}
					else
					{
						requestWriteSettingsPermission( 1, pos );
					}
				}
			}
			break;

			case 2: // Notification sound
			{
				if (notificationSoundAllowed)
				{
					if ( canWriteSettings() )
					{
						requestRingtonePermission( 2, pos );
					}
					else
					{
						requestWriteSettingsPermission( 2, pos );
					}
				}
			}
			break;

			case 3: // Alarm sound
			{
				if (alarmSoundAllowed)
				{
					if ( canWriteSettings() )
					{
						requestRingtonePermission( 3, pos );
					}
					else
					{
						requestWriteSettingsPermission( 3, pos );
					}
				}
			}
			break;

			case 4: // Share
			{
				if (shareAllowed)
				{
					Intent intent = null;

					if (playlist != null)
					{							
						AudioItem trackInfo = playlist.getItem(pos);

						if (trackInfo != null)
						{
							String trackInfoText = describeTrack(trackInfo);

							// Falls back to "listening to" plus the app name when the description
							// is empty.
							if (trackInfoText.length() == 0)
							{
								trackInfoText = getString(
										R.string.listening_to, 
										AppInfo.getAppName( 
												this, 
												appNameRes));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackInfoText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
			}
			break;

			// Groups 14 and 15 both play the chosen track.
			case 14: // Select
			case 15:
				playTrack(pos);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 6: // Track Info
			{
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(pos);

					if (item1 != null)
					{
						item1.type.isLiveStream();
						pendingItem = item1;
						// Showing dialog 3 calls onPrepareDialog with id 3, which starts the
						// lookup for pendingItem.
						showDialog(3);
					}
				}
			}
			break;

			case 16: // Pause
			{
				if (audioService != null && playlist != null)
				{
					playingList = playlist.isSameAs(audioService.getPlaylist());
					itemPlaying = playlist.isCurrentIndex(pos);

					// Pause and stop act only when this list is the one the service plays and the
					// chosen row is its current track.
					if (playingList && itemPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
			}
			break;

			case 17: // Stop
			{
				if (audioService != null && playlist != null)
				{
					playingList = playlist.isSameAs(audioService.getPlaylist());
					itemPlaying = playlist.isCurrentIndex(pos);

					if (playingList && itemPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
			}
			break;

			case 18: // Rewind To Beginning
			{
				if (audioService != null && playlist != null)
				{
					boolean updateView = false;

					playingList = playlist.isSameAs(audioService.getPlaylist());
					itemPlaying = playlist.isCurrentIndex(pos);

					// For the playing track, both the service position and the stored cache
					// progress go back to 0. For any other track only the cache progress is reset,
					// and only if the cache service is bound.
					if (playingList && itemPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (audioCacheService != null)
						{
							audioCacheService.setProgress( playlist.getUri(pos), 0);
						}

						updateView = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress( playlist.getUri(pos), 0);
						updateView = true;
					}

					if (updateView)
					{
						RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			// Only downloadable, non-live items qualify. It builds a PendingIntent that later
			// starts AudioService with this track, the player type, the playlist id, the manager
			// prefix and the title. A second PendingIntent carries the playlist reload intent, and
			// the cache service fires the play intent once the download finishes.
			case 11: // Download And Play
			{
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(pos);

					if (item1 != null && item1.isDownloadable() && item1.type.isLiveStream() == false)
					{
						PendingIntent returnIntent = null;

						// Each PendingIntent gets its own request code from IdGenerator.
						int requestCode = IdGenerator.next();

						Playlist pl = playlist;
						String title = item1.title;

						Intent playIntent = new Intent(
								"com.mivorio.dev661033.app964542.audio.action.PLAY", 
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", pos);
						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
						if ( pl != null )
						{
							playIntent.putExtra(
									"com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
									pl.id );
						}
						playIntent.putExtra(
								"com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", 
								Radio257288_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
						}

						Intent loadIntent = Radio257288_PlaylistManager.createLoadIntent(this, "Radio257288_playlist.json");

						playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(
										this,
										IdGenerator.next(),
										loadIntent,
										0));

						returnIntent = PendingIntent.getService(
								this, 
								requestCode,
								playIntent,
								0);

						if ( returnIntent != null )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.enqueueDownload(
										item1.uri, 
										false, 
										true, 
										returnIntent );
							}
							else
							{
								Intent cacheIntent = new Intent( 
										"com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", 
										null, 
										getApplicationContext(), 
										AudioCacheService.class);
								cacheIntent.putExtra( "com.mivorio.dev661033.app964542.extra.FROM_URI", item1.uri);
								cacheIntent.putExtra( "com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
								cacheIntent.putExtra( "com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", returnIntent);
								startService( cacheIntent );

							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(
									this, 
									R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			// The same download, with auto-play set to false and no play intent.
			case 12: // Download
			{
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(pos);

					if (item1 != null && item1.isDownloadable() && item1.type.isLiveStream() == false)
					{
						if (audioCacheService != null)
						{
							audioCacheService.download( item1.uri);
						}
						else
						{
							Intent cacheIntent = new Intent( 
									"com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
							cacheIntent.putExtra( "com.mivorio.dev661033.app964542.extra.FROM_URI", item1.uri);
							cacheIntent.putExtra( "com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
							startService( cacheIntent);
						}
					}
				}
			}
			break;

			case 13: // Cancel Download
			{
				// Cancelling needs the bound cache service; there is no intent route for it here.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item1 = playlist.getItem(pos);

					if (item1 != null)
					{
						audioCacheService.cancelDownload( item1.uri);
					}
				}
			}
			break;

			case 19: // Delete Download
			{
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(pos);

					if (item1 != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache( item1.uri);
						}
						else
						{
							Intent cacheIntent = new Intent( 
									"com.mivorio.dev661033.app964542.AudioCache.action.DELETE", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
							cacheIntent.putExtra( "com.mivorio.dev661033.app964542.extra.FROM_URI", item1.uri);
							startService( cacheIntent);
						}
					}
				}
			}
			break;

			default:
			{
				isHandled = super.onContextItemSelected(item);
			}
			break;

			}
		}
		else
		{
			isHandled = super.onContextItemSelected(item);
		}

		return isHandled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// Controls are inflated before any findViewById for the buttons, and recyclerView must be
		// found before refreshList can run further down.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Radio257288_activity_title );

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			// The controls layout is swapped in before inflation. An inflated id of
			// View.NO_ID leaves the inflated view with its own id.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);	
			View musicControlsView = stub.inflate();	

			if (musicControlsView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Set the view to fixed size
		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		// Setup the layout
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameRes(this);

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			// gettingTrackInfo becomes true if dialog 2 was open or a lookup item was saved;
			// either case forces a fresh playlist load below.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Writes the restored text back to the title view; statusText keeps the same value.
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		boolean fromNotification = false;

		if (intent != null)
		{
			// The auto-play extra is read only on first creation, so a rotation does not replay
			// it.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra(
						"AutoPlayTrack",
						-1);

			fromNotification = intent.getBooleanExtra(
					"fromNotification", 
					false);
		}

		// For example, a launch from a notification or a recreation after rotation both give
		// false.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// When the manager service is idle, an expandable playlist is loaded from its JSON file
		// (max age 0 after a track-info dialog, otherwise 24*60*60*1000 = 86,400,000 ms); a plain
		// one is built directly from the resource arrays. When the manager is busy, its broadcast
		// will deliver the playlist.
		if (!Radio257288_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio257288_track_types,
					R.array.Radio257288_track_files );

			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist( showingTrackInfo || gettingTrackInfo ? 
						0L : 
						24L * 60L * 60L * 1000L );
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio257288/radio_playlist_964542_661033_257288";

				Playlist.PlaylistExpander loaded = expander.withResources(
						this, 
						R.array.Radio257288_track_files, 
						R.array.Radio257288_track_titles, 
						R.array.Radio257288_track_descriptions, 
						R.array.Radio257288_track_types);

				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaybackMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio257288_track_types,
						R.array.Radio257288_track_files );
				// On a fresh start the expandable flag is computed anyway, so the refresh action
				// appears while the manager is still working.
				needRefreshAction = playlistExpandable;
			}

			if (Radio257288_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);


		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 asks applyThemeColor for the toolbar theme's primary color until onToolbarSwatchReady
		// supplies a color.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
		case 2: // Track info
		{
			// Only the empty layout and the buttons are built here; onPrepareDialog fills the
			// content each time the dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)

			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dlg, final int id)
				{
					showingTrackInfo = false;
				}

			})

			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dlg)
				{
					showingTrackInfo = false;
				}

			})

			.create();
		} // trackInfoDialog
		break;

		case 3: // Getting track info
		{

			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Only acts while a lookup is running. removeDialog discards the dialog, so it
					// is created and prepared again the next time.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});

			dialog = progressDialog;
		} //progress dialog
		break;

		default:
		{
			dialog = super.onCreateDialog(id);
		}
		break;

		} // switch id

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// setShowAsAction and the icon are applied when the share item exists.
		if (shareAsAction)
		{
			MenuItem shareMenu = menu.findItem(R.id.share);

			if (shareMenu != null)
			{
				shareMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if (shareMenu != null)
				{
					shareMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists. A progress request made before the
		// menu existed is honoured here through progressWhenReady.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd( this, layout );
	}

	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled = false;

		switch (item.getItemId())
		{
		// The repeat items are handled only with a playlist. The shuffle items are never marked
		// handled, so the superclass also receives them.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				isHandled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.goto_current_track:
			Toast.makeText(
					this, 
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			isHandled = true;
			break;

		case R.id.refresh:
			// The list position and player state are saved before the manager replaces the
			// playlist.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			isHandled = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{	
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService( stopIntent);
			}
			isHandled = true;
			break;

		case R.id.share:
		{
			String shareText = "";

			// When the service has a track, the share text is its now-playing text plus a
			// shareable URI; otherwise it is the description of this playlist's current item.
			if (audioService != null && audioService.hasTrack())
			{
				String nowPlayingText = audioService.getNowPlayingText();

				// A missing now-playing text, or the no_track placeholder, leaves shareText empty,
				// so only the URI or the app-name fallback is used.
				if (nowPlayingText == null || 
						nowPlayingText.length() == 0 ||
						nowPlayingText.equals(
								getString(R.string.no_track)))
				{
				}
				else
				{
					shareText = getString(R.string.listening_to, 
							nowPlayingText);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null)
				{
					if ( currentItem.hasShareableUri() )
					{
						if (shareText.length() > 0)
							shareText += " ";

						shareText += currentItem.uri;
					}
				}

			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeTrack(playlist.getCurrentItem());
				}
			}

			// Fall back to the app title when there is nothing to describe
			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, 
						AppInfo.getAppName( 
								this, 
								appNameRes));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(intent);
			isHandled = true;
		}
		break;

		} // items select

		if (!isHandled)
		{
			if (super.onOptionsItemSelected(item))
			{
				isHandled = true;
			}
			else
			{
				isHandled = false;
			}
		}

		return isHandled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saved on every pause, so refreshList can restore the scroll position whenever the list
		// is rebuilt.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields. Each of the artist, album, year, stream
		// and description sections shows its heading, line and text only when its value is
		// non-empty, and is hidden otherwise.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text;

				text = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (text != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text.setText(trackInfoTitle);
					else
						text.setText(getString(R.string.track_has_no_title));
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View separator = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);

					if (separator != null)
						separator.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);

					if (separator != null)
						separator.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);

					if (separator != null)
						separator.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);

					if (separator != null)
						separator.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);

					if (separator != null)
						separator.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);

					if (separator != null)
						separator.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);

					if (separator != null)
						separator.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);

					if (separator != null)
						separator.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);

					if (separator != null)
						separator.setVisibility(View.VISIBLE);

					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after the text is laid out; this
							// restores the offset saved in onSaveInstanceState.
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
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);

					if (separator != null)
						separator.setVisibility(View.GONE);

					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the lookup for pendingItem. A live stream queries its status page
			// unless that URL failed before. An asset is read through an AssetFileDescriptor, and
			// anything else is fetched by URI. The result comes back through the callbacks.
			final AudioItem item = pendingItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A null URL, or the URL that last failed, skips the network and shows the
					// dialog with empty stream info.
					if (isNewFailedUrl(item.uri) == false)
					{
						fetchTrackInfo(item, StreamInfo.empty());
					}
					else
					{
						pendingItem = item;
						StreamInfoCallback callback = new StreamInfoCallback(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
				else
				{
					pendingItem = item;
					RemoteMetadataCallback callback = new RemoteMetadataCallback(this, item);

					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						pendingTask = task;

						try
						{
							String assetFilename = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							// A null or empty folder leaves the bare URI; for example folder
							// "radio" and URI "a.mp3" open "radio/a.mp3".
							if (folder != null && (!"".equals(folder)))
							{
								assetFilename = folder + "/" + assetFilename;
							}
							AssetFileDescriptor afd = this.getAssets().openFd(assetFilename);
							task.execute(afd);
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened, the pending lookup is cleared and
							// empty info is shown, so the progress dialog still closes.
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										fetchTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no item to look up, dialog 3 is removed in a posted task, which runs after
				// onPrepareDialog returns.
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[], 
			int[] grantResults)
	{
		// Request codes 1 to 3 are the internal ringtone codes sent by requestRingtonePermission.
		// An empty grantResults array, as from an interrupted request, counts as a denial.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}


		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}

		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		}
		// The pending request is cleared after every result: granted, denied or another request
		// code.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is refreshed. An EXPANDED status from the manager expands
		// again; SAVED reloads the file if it is under a day old, and other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistResult = Radio257288_PlaylistManager
					.readStatus(this);

			if (playlistResult == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistResult == PlaylistStatus.SAVED)
			{
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		if (pendingItem != null)
			savedState.putParcelable("GettingTrackInfo", pendingItem);

		savedState.putString("LastBad7Html", lastFailedUrl);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the open dialog so it can be restored after recreation;
		// all keys here match the ones onCreate reads.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
		savedState.putBoolean( "NeedRefreshAction", needRefreshAction );
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// Binds with the START action and player type 3, unless a binding is in place or pending.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev661033.app964542.audio.action.START", 
					null,
					this,
					AudioService.class);
			intent.putExtra( 
					"com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 
					3 );
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter intentFilter;

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null. The receivers are thus registered exactly while the
		// screen is started.
		if (audioServiceReceiver == null)
		{
			intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						audioServiceReceiver,
						intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver,
						intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver,
						intentFilter);
			}
		}

		// Refreshes the controls at once when the service connection is still alive from before.
		syncPlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved while the manager is neither saving nor expanding, so
		// the next start can load it from the file.
		if (playlistExpandable && !Radio257288_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the next start; refresh
		// progress is hidden because the manager receiver is no longer registered.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color; the controls background keeps its current color, and textColor
		// still reaches applyThemeColor, where -1 selects the theme's primary color.
		if (color != -1)
		{
			toolbarColor = color;


			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257288_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	/**
	 * Returns the first of these that is available: the saved PLAYLIST_MODE, the playlist's mode,
	 * the service's mode, or SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaybackMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences presets = getPrefs();

		if (presets != null)
		{
			String savedMode = presets.getString("PLAYLIST_MODE", null);

			if (savedMode != null)
				shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0, in this activity's private
	 * preferences. The player state and current track are stored only when a playlist exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstItemVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstItemVisible == RecyclerView.NO_POSITION)
				firstItemVisible = 0;

			SharedPreferences preferences = 
					getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstItemVisible );
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both objects exist and the service's playlist isSameAs this screen's.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean playing = audioService != null && playlist != null;

		if (playing)
		{
			playing = playlist.isSameAs(audioService.getPlaylist());
		}

		return playing;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no user grant is needed to write system settings, so it is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite( this );
		}
		else
			return true;
	}

	/**
	 * Assumes telephony when there is no TelephonyManager. A phone type of NONE, as on a
	 * Wi-Fi-only device, reports false and blocks the ringtone option.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;

		TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

		if (tm != null)
			hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return hasTelephony;
	}

	private void showRefreshAction()
	{
		// Expanding the refresh item's action view shows the progress. Without the item, the
		// request waits in progressWhenReady for onCreateOptionsMenu.
		progressWhenReady = false;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
		{
			// Show the progress once the menu item exists
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		progressWhenReady = false;
		
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
	}

	private void syncPlayerUi()
	{
		// Does nothing unless the service plays this list. It refreshes the title (only when no
		// title view is cached), the elapsed time and the play/pause buttons, and starts
		// progressUpdater while playing.
		if (audioService != null && isPlayingPlaylist())
		{
			int position;

			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle( audioService.getNowPlayingText() );
				}

				position = audioService.getPosition();

				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
				"com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.action.SAVE", 
				null,
				this,
				Radio257288_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", 
				"Radio257288_playlist.json");
		// The playlist object is handed to the manager through a static setter before the SAVE
		// intent is sent, so the manager writes this object to the same JSON file that
		// loadPlaylist reads.
		Radio257288_PlaylistManager.setCurrentPlaylist( playlist );

		startService(saveIntent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	// Events we listen for
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service plays this screen's list, so other
			// screens' playback does not change this UI.
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra( "com.mivorio.dev661033.app964542.extra.STATE" );
				intent.getIntExtra( "com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState constant name; after any state change
				// the rows are redrawn below.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );

				switch (state)
				{
				case Preparing:		
					if (audioService != null)
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}
					updateControls(true);

					if (blinker != null && timeCurrentView != null)
					{
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					break;

				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updateControls(false);

					if (blinker != null && timeCurrentView != null)
					{
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}


					// On stop the title is blanked, unless it already shows the no_track
					// placeholder.
					if (statusText != null && 
							(!statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle("");
					}

					break;

				case Playing:
					syncPlayerUi();
					updateControls(true);

					if (blinker != null && timeCurrentView != null)
					{
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				// A pause leaves the time in place and starts blinking it; Preparing, Stopped and
				// Playing stop the blink and make the time visible again.
				case Paused:
					updateControls(false);

					if (blinker != null)
					{
						blinker.start();
					}
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int position = intent.getIntExtra( "com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra( "com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra( "com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT" );

				// An empty text is replaced by the no_track placeholder. A non-empty text that
				// arrives while stopped and a real title is showing becomes blank, which keeps the
				// cleared title after a stop.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && 
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						(statusText != null && 
						(!statusText.equals(getString(R.string.no_track)))))
				{
					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
			{
				// The service's error message, when present, replaces the track title.
				String errorText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");

				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist with repeat OFF
			// and the saved shuffle mode, pull the playback position from the service, and rebind
			// the list. PLAYLIST_NOT_LOADED falls back to expanding from the resources. Among
			// error statuses only ERROR_EXPANDING ends the refresh progress.
			String action = intent.getAction();

			if ("com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist.ShuffleMode shuffleMode;				

				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old one: a service with no list, or one on the same list, gets the
				// new object.
				boolean restartPlayback = 
						audioService != null
						&&
						(
								audioService.getPlaylist() == null
								||
								audioService.getPlaylist().isSameAs(playlist) 
								);

				Playlist.RepeatMode copyRepeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaybackMode();
				Playlist loaded = Radio257288_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = copyRepeatMode;
					playlist.shuffleMode = shuffleMode;
					copyPlaylistFromService(playlist);
					refreshList();
					// The loaded list is written back at once; the expanded case skips this
					// because expandPlaylist asked the manager to save after expanding.
					savePlaylist();

					if (restartPlayback)
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}

					syncPlayerUi();

					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}

				} // loaded playlist is good
			}
			else if ("com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or stale file leads to a rebuild from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist.ShuffleMode shuffleMode;

				boolean restartPlayback = 
						audioService != null 
						&& 
						(
								audioService.getPlaylist() == null
								||
								audioService.getPlaylist().isSameAs(playlist) 
								);

				Playlist.RepeatMode copyRepeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaybackMode();
				Playlist loaded = Radio257288_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = copyRepeatMode;
					playlist.shuffleMode = shuffleMode;
					copyPlaylistFromService(playlist);
					refreshList();

					if (restartPlayback)
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.mivorio.dev661033.app964542.Radio257288.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra( 
						"com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS" );

				if (status != null)
				{
					PlaylistStatus playlistStatus;
					playlistStatus = PlaylistStatus.valueOf( status );

					switch (playlistStatus)
					{
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
					{
						hideRefreshAction();
					}
					break;
					}
				}
			}

		}
	}

	/**
	 * Connects a StreamInfoTask to the activity that started it and to the looked-up item. A
	 * result goes to fetchTrackInfo, which posts its UI work to the main thread.
	 */
	static final class StreamInfoCallback implements StreamInfoTask.ResultListener {
		private final Radio257288 owner;
		private final AudioItem item;
	
		StreamInfoCallback(final Radio257288 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(final StreamInfo result) {
			owner.fetchTrackInfo(item, result);
		}
	
		@Override
		public final void onError(final String url, final int errorCode) {
			// Only these two codes record the URL in owner.lastFailedUrl. Other codes are ignored.
			if (errorCode == StreamInfoTask.BAD_STATUS_PAGE || errorCode == StreamInfoTask.NO_STATUS_PAGE) {
				owner.lastFailedUrl = url;
			}
		}
	}
}
