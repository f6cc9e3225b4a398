/*
 * Runs a radio playlist screen that shows a Playlist in a RecyclerView and drives playback through
 * AudioService, which it reaches both by binding and by sending action intents. onStart binds the
 * service and registers three local broadcast receivers. onStop unbinds and unregisters them, so
 * the service reference and the receivers are live only between those two calls. Loading,
 * expanding and saving the playlist go to Radio257315_PlaylistManager by intent. The results come
 * back as broadcasts that swap in the new list, merge it into the service and refresh the adapter.
 * Row context menus set ringtones through a write-settings and storage-permission flow, share
 * tracks, manage cached downloads and fetch track info for a managed dialog.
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
 * The activity passes itself to PlaylistAdapter as both the click listener and the context-menu
 * listener. A tap on a row therefore reaches onItemClick and playTrack, and a long press builds
 * its menu in onCreateItemContextMenu.
 */
public class Radio257315 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Context-menu group ids. onContextItemSelected switches on the group and reads the track
	 * index from the item id. Ids 1 to 3 also serve as runtime-permission request codes and as
	 * pendingRequestCode values, and setSoundWithPermission and onRequestPermissionsResult map
	 * each of them to a RingtoneManager type.
	 */
	private static final int CONTEXT_MENU_RINGTONE_REQUEST = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_REQUEST = 2;
	private static final int CONTEXT_MENU_ALARM_REQUEST = 3;
	private static final int CONTEXT_MENU_SHARE_ITEM = 4;
	private static final int CONTEXT_MENU_ITEM_INFO_ITEM = 6;

	/**
	 * Request code of the system write-settings page opened by requestWriteSettings.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	private static boolean defaultEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate resolves it through AppInfo. Share text falls back to the app name
	 * looked up with it when a track yields no text.
	 */
	int appNameRes = -1;

	/**
	 * -1 means no request is pending. The request code picks the ringtone type; see
	 * setSoundWithPermission.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Paired with pendingRequestCode. Both are set together and reset to -1 together whenever the
	 * permission flow finishes, is refused or is cancelled, so a leftover index can never be
	 * applied to a different request.
	 */
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Starting colors. applyToolbarColor overwrites them from the toolbar theme or from the swatch
	 * color, and only textColor is applied to the control views.
	 */
	private int textColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	private boolean retainingInstance;

	/**
	 * serviceStarting stops onStart from issuing a second bindService while a bind is still in
	 * flight. serviceBound turns true only in onServiceConnected, and onStop resets both flags
	 * only after a completed bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound;

	/**
	 * Each flag controls whether its context-menu entry is added and whether a selection of that
	 * entry is acted on. The ringtone entry also needs telephony. Only sharing is on by default.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * Local (in-process) broadcast manager. All three receivers are registered and unregistered
	 * through it, so they hear only broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private boolean shareMenuEnabled = true;

	/**
	 * State of the track-info dialog. It is filled by setTrackInfo or by the metadata callback,
	 * saved in onSaveInstanceState and read back in onCreate, so onPrepareDialog can refill a
	 * recreated dialog with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog is open. Its OK and cancel listeners clear it, and a restored
	 * true value makes onCreate skip the one-day age filter when loading.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Created on the thread that constructs the activity. Task callbacks post dialog changes
	 * through it, so showDialog and removeDialog run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * One Toast is kept and reused by showToast, so a quick series of mode changes replaces the
	 * text on screen instead of queuing several toasts.
	 */
	private Toast toast = null;
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	/**
	 * Last text written to the title. It is saved in the instance state and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private CacheLoader cacheLoader;
	/**
	 * Records that refresh progress was requested before the options menu existed.
	 * onCreateOptionsMenu then expands the progress view once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	private AudioService audioService;
	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra, or -1. The service
	 * connection or refreshAdapter uses it once, whichever sees a ready playlist and service
	 * first, and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Item whose info is being fetched. Every fetch callback compares its own item with this field
	 * to drop stale results. The item is parceled into the saved state so the loading dialog can
	 * restart its fetch after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	private AudioCacheService cacheService;

	private boolean blinkVisible = false;
	private CacheSyncTask cacheTask;

	/**
	 * URI of the last live stream whose info came back null or empty. onPrepareDialog shows empty
	 * info for that stream without querying it again. Written from task callbacks.
	 */
	volatile String lastBadHtml;
	private int toolbarColor;

	// Display rotation when the activity was created
	private int displayRotation = -1;

	/**
	 * Connection to AudioService. On connect it syncs the UI, shares one playlist object with the
	 * service and may start auto-play. A disconnect only clears serviceBound.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef. The null checks that follow allow
			// for get() returning null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service already paused on this playlist gets the blinking time at once, so the
			// paused state shows without waiting for a STATE_CHANGED broadcast.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinker();
			}

			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					// The playlists must be the same type
					if (playlist.isSameAs(currentPlaylist))
					{
						// Adopts the service's own playlist instance, so the list shows the
						// service's current index and state rather than the locally built copy.
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				}
				else
				{
					// The service holds no tracks, so it takes this activity's playlist. The
					// playlist is not played here; the auto-play checks below decide that.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// && binds tighter than ||, so auto-play is allowed when the service is stopped,
				// or when it is paused on a different playlist. Example: paused on this same
				// playlist gives false, so the user's paused track is not replaced.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// An explicit track from the launch intent wins over autoPlayOnStart. Both are
				// consumed even when canAutoPlay is false, so a later reconnect cannot start
				// playback unexpectedly.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * When connected, it switches the service to the general audio cache file and prefetches this
	 * screen's own cache file. A disconnect also drops cacheLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.prefetchCache("Radio257315_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible, which makes the time flash
	 * while playback is paused. stopBlinker leaves the view visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Toggle the visibility of the current time.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the time text from the service position, where -1 shows 0:00. It
	 * reposts itself after 1000 ms only while the service reports playing, so it stops by itself
	 * after a pause or a stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() {
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTime(TimeFormatter.format(position));
					else
						setCurrentTime("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void startBlinker()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Forces the time view back to visible, because the blinker may have stopped during an
	 * invisible phase. Nothing happens while the time view has not been looked up.
	 */
	private void stopBlinker()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up again on demand because onStop sets the field to null.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Looks the view up lazily, so this works before any other code has found the time view.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Builds "title (artist, album, year)" from the fields that are present and non-empty, and
	 * appends a shareable URI after a space. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)". Without a title the URI alone is used, and a null item gives
	 * an empty string. The result is passed through the listening_to format.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				if (showArtist || showAlbum || showYear)
				{
					text = title + " (";
					if (showArtist)
					{
						text += artist;
						if (showAlbum)
						{
							text += ", " + album;
						}
						if (showYear)
						{
							text += ", " + year;
						}
					}
					else if (showAlbum)
					{
						text += album;
						if (showYear)
						{
							text += ", " + year;
						}
					}
					else
					{
						if (showYear)
						{
							text += year;
						}
					}
					text += ")";
				}
				else
				{
					text = title;
				}
				if (item.hasShareableUri())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				// Use the URI if the title isn't defined
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * For a stream with real info, the title becomes the station title followed by two line breaks
	 * and the current song title, and the shoutcast text becomes five lines: status,
	 * current/unique listeners, peak, max and bitrate. Otherwise only the item title is used.
	 * Artist, album and year are always blanked, so onPrepareDialog hides those rows.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcast;
		// StreamInfo.empty() is compared by identity here, not with equals.
		if (info != null && info != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears trackInfoTask and pendingItem at once, so any later callback fails its item ==
	 * pendingItem check. The dialog swap is posted to the handler, so it runs on the handler's
	 * thread whatever thread the task calls back on.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3); // DIALOG_TRACK_INFO_LOADING
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2); // DIALOG_TRACK_INFO
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False when no cache service reference is set or the name is null or empty. Otherwise it
	 * checks the file at the path the service maps the name to.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Passes newPlaylist to the service while keeping the track that is playing. If the service
	 * holds another instance of the same list, the playing item's index is carried into
	 * newPlaylist and the playback state is copied. If the service holds an unrelated list, the
	 * method returns and changes nothing.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.ensureInitialized();
				// Callers assign playlist before calling, so this compares the service's list with
				// the new one. When they match, the index recovery is skipped.
				if (!currentPlaylist.matches(playlist))
				{
					if (!currentPlaylist.isSameAs(newPlaylist))
						return;
					// Example: the service's index is 4, but its item at 4 is no longer the item
					// being played. The playing item is then searched in newPlaylist, first as an
					// item and then by URI. A result of -1 fails isValidIndex, so the new list
					// keeps its own index.
					int indexOfCurrentTrack = currentPlaylist.getCurrentIndex();
					// If the track at the index is different, get the index using the current AudioItem or uri
					if (indexOfCurrentTrack == -1
							|| !AudioItem.areSame(currentPlaylist.getItem(indexOfCurrentTrack), audioService.getCurrentItem()))
					{
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null)
						{
							indexOfCurrentTrack = newPlaylist.indexOf(currentAudioItem);
							if (indexOfCurrentTrack == -1)
								indexOfCurrentTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
						}
						else
						{
							indexOfCurrentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(indexOfCurrentTrack))
						newPlaylist.setCurrentIndex(indexOfCurrentTrack);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Negative positions, such as a row that is no longer bound, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the action as its group and the row position as its item id.
	 * onContextItemSelected reads both back from those values. The info entry is added only for a
	 * non-null item; the other entries depend on the allowed flags.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_ITEM_INFO_ITEM, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony())
				menu.add(CONTEXT_MENU_RINGTONE_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(CONTEXT_MENU_NOTIFICATION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(CONTEXT_MENU_ALARM_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(CONTEXT_MENU_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257315_activity_title);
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
	protected boolean isParentReachable()
	{
		// Shared static checker, queried with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The settings page's resultCode is not used. Whether the permission was granted is checked
	 * again with canWrite. If it was, the request saved before leaving continues to the
	 * storage-permission step; otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Permission was granted on the settings page.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Button handler. Play, pause and stop are sent to the service as action intents rather than
	 * direct calls. Prev and next move the service's track only while it plays this playlist;
	 * otherwise they move only the local current index and redraw the list, without starting
	 * anything.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service receives the current playlist before the play intent, so the
					// TRACK_INDEX extra (0 without a playlist) refers to this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE. The current value
				// comes from getPlaylistMode, so a stored preference decides.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. A missing playlist or
				// repeat mode counts as OFF, so the first press gives ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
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
			}
		}
	}

	/**
	 * The item id carries the row index and the group carries the action, as set in
	 * onCreateItemContextMenu. An id of -1 goes to super. Groups 1 to 3 need the write-settings
	 * permission: with it they go to setSoundWithPermission, without it requestWriteSettings
	 * stores the pair and asks the user. Group 6 opens the info-loading dialog. Groups 11 to 19
	 * are handled in the nested switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			int groupId = item.getGroupId();
			if (groupId != CONTEXT_MENU_ITEM_INFO_ITEM)
			{
				// "break menuGroups" leaves both switches and reaches the final return true. A
				// plain break inside the nested switch reaches the analytics calls and its own
				// return true.
				menuGroups:
				switch (groupId)
				{
				case CONTEXT_MENU_RINGTONE_REQUEST:
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(CONTEXT_MENU_RINGTONE_REQUEST, trackIndex);
						}
						else
						{
							requestWriteSettings(CONTEXT_MENU_RINGTONE_REQUEST, trackIndex);
						}
						return true;
					}
					break;
				}
				case CONTEXT_MENU_NOTIFICATION_REQUEST:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(CONTEXT_MENU_NOTIFICATION_REQUEST, trackIndex);
						}
						else
						{
							requestWriteSettings(CONTEXT_MENU_NOTIFICATION_REQUEST, trackIndex);
						}
						return true;
					}
					break;
				}
				case CONTEXT_MENU_ALARM_REQUEST:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(CONTEXT_MENU_ALARM_REQUEST, trackIndex);
						}
						else
						{
							requestWriteSettings(CONTEXT_MENU_ALARM_REQUEST, trackIndex);
						}
						return true;
					}
					break;
				}
				case CONTEXT_MENU_SHARE_ITEM:
				{
					if (shareAllowed)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item1 = playlist.getItem(trackIndex);
							if (item1 != null)
							{
								String text = formatNowPlaying(item1);
								// If the formatted text comes back empty, the share text falls
								// back to the app name.
								if (text.length() == 0)
								{
									String name = AppInfo.getAppName(this, appNameRes);
									text = getString(R.string.listening_to, name);
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				}

				default:
				{
					switch (groupId)
					{
					case 11: // cache and play
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// A fresh request code makes each PendingIntent distinct. The
								// system matches PendingIntents by request code and intent, not by
								// extras, so reusing a code would return an earlier intent with
								// stale extras.
								final int requestCode = IdGenerator.next();
								// Construct an intent to begin playing the item once it's downloaded
								final Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null)
									intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257315_PlaylistManager.getPackagePrefix());
								if (title != null && !title.isEmpty())
									intent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
								// The play intent also carries a PendingIntent for the playlist
								// manager's load intent on this screen's playlist file.
								Intent loadIntent = Radio257315_PlaylistManager.createLoadIntent(this, "Radio257315_playlist.json");
								intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (pendingIntent == null)
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
								// Both routes queue the same download with the pending play intent
								// attached. One calls the service directly when its reference is
								// set; the other sends a DOWNLOAD intent with AUTOPLAY true.
								if (cacheService != null)
								{
									// The cache service is bound, so use it to save the item
									cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									// The cache service is not yet bound, so start it with an intent
									intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								break;
							}
						}
						break menuGroups;
					}

					case 12: // download
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Plain download with no autoplay. The direct call and the intent
								// route are the same as for cache-and-play.
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri);
									return true;
								}
								// The cache service is not yet bound, so start it with an intent
								Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						break menuGroups;
					}

					case 13: // cancel download
					{
						if (playlist != null && cacheService != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								cacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break menuGroups;
					}

					case 14: // play
					case 15:
					{
						playTrack(trackIndex);
						break;
					}

					case 16: // pause
					{
						// Pause is sent only when the service holds this playlist and the chosen
						// row is its current track. Pausing any other row does nothing.
						if (audioService != null && playlist != null)
						{
							boolean validState = playlist.isSameAs(audioService.getPlaylist());
							if (validState)
								validState = playlist.isCurrentIndex(trackIndex);
							if (validState)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
								return true;
							}
						}
						break menuGroups;
					}

					case 17: // stop
					{
						if (audioService != null && playlist != null)
						{
							boolean validState = playlist.isSameAs(audioService.getPlaylist());
							if (validState)
								validState = playlist.isCurrentIndex(trackIndex);
							if (validState)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
								return true;
							}
						}
						break menuGroups;
					}

					// On the current track, both the player position and the cached progress reset
					// to 0. On any other row only the cached progress resets, and only when a
					// cache service reference is set. The list is then redrawn to show the change.
					case 18: // reset
					{
						if (audioService != null && playlist != null)
						{
							boolean validState = playlist.isSameAs(audioService.getPlaylist());
							if (validState)
								validState = playlist.isCurrentIndex(trackIndex);
							boolean done = false;
							if (validState)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.resetPosition();
								// Both the cache and the player
								if (cacheService != null)
									cacheService.setProgress(playlist.getUri(trackIndex), 0);
								done = true;
							}
							else if (cacheService != null)
							{
								// Only the cache
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
								done = true;
							}
							if (done)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break menuGroups;
					}

					case 19: // delete from cache
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								if (cacheService != null)
								{
									cacheService.deleteCache(audioItem.uri);
									return true;
								}
								// The cache service is not yet bound, so start it with an intent
								Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
						break menuGroups;
					}

					default:
						return super.onContextItemSelected(item);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				}
			}
			else if (playlist != null)
			{
				AudioItem item1 = playlist.getItem(trackIndex);
				if (item1 != null)
				{
					item1.type.isLiveStream();
					// Stored for onPrepareDialog. Preparing dialog 3 reads this field and starts
					// the fetch that fits the item.
					pendingItem = item1;
					showDialog(3); // DIALOG_TRACK_INFO_LOADING
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * A color of -1 means no swatch color. The text color then comes from the toolbar theme's
	 * primary color, and stays as it was if the theme attribute is 0. The tint is the theme's
	 * accent color, falling back to the text color. The play, pause and stop icons and the title
	 * and time texts get the text color.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				// Get the text color from the theme
				color = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeId));
				textColor = color;
			}
		}
		else
		{
			textColor = color;
		}

		tintColor = textColor;

		int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			// Get the tint color from the theme
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeId), textColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
	 * and so is the ringtone type on a device without telephony; both refusals show a toast. The
	 * ringtone itself is set by SetRingtoneService from the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId = -1;
		switch (type)
		{
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		}
		return getString(resId);
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Order matters: the controls are inflated and wired first, the saved dialog state is restored
	 * next, and the playlist is built or loaded only after that, so the maxAge choice can use the
	 * restored dialog flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257315_activity_title);

		// Inflate the player controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
		{
			appNameRes = AppInfo.getAppNameRes(this);
		}

		boolean showingLoadingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// An open info dialog or a pending fetch counts as showing info. Either one makes the
			// playlist load below use a maxAge of 0 instead of one day.
			showingLoadingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingLoadingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If the activity is launched with autoplay, set the track index if the intent passes one
		boolean foundInstance = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Only a fresh launch uses AutoPlayTrack. A recreation, such as after rotation, leaves
			// -1 so the requested track is not started again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			foundInstance = intent.getBooleanExtra("fromNotification", false);
		}
		// If there's no saved instance state and the activity wasn't opened from the notification, enable autoplay
		autoPlayOnStart = savedInstanceState == null && !foundInstance;

		// Set the playlist as soon as possible
		if (!Radio257315_PlaylistManager.isLoadingOrExpanding(this))
		{
			// An expandable playlist is loaded from the saved JSON file and arrives by broadcast.
			// Otherwise the list is built synchronously from the resource arrays and shown at
			// once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257315_track_types, R.array.Radio257315_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours, the age limit handed to the manager for the saved file.
				long maxAge = !showingTrackInfo && !showingLoadingTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Built with AUTOMATIC expansion, the stored shuffle mode, repeat OFF and the
				// class name as its id. expandPlaylist uses the same settings.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio257315/radio_playlist_964542_661033_257315";
				expander = expander.withResources(this, R.array.Radio257315_track_files, R.array.Radio257315_track_titles, R.array.Radio257315_track_descriptions, R.array.Radio257315_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio257315_track_types, R.array.Radio257315_track_files);
				// Only a fresh start works these out again; a recreation keeps the values restored
				// from the bundle.
				needRefreshAction = playlistExpandable;
			}

			if (Radio257315_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Configure the AdView
		LinearLayout adContainerView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainerView);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyToolbarColor(-1);
	}

	/**
	 * Private preferences file holding the shuffle and repeat mode names.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored mode wins. Without one, the local playlist's mode is used, then the service's mode,
	 * then SEQUENTIAL. Enum valueOf throws on a stored name that is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String name = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = name != null ? Playlist.ShuffleMode.valueOf(name) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, which may be the same
	 * object, then commits it synchronously. A null or empty message gives no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service, the local playlist and the preferences are all updated, so the change holds
	 * even if the service later takes a different copy of the list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playback state name and the current index. It writes to the activity's own preferences,
	 * where refreshAdapter reads listIndex back.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the managed dialogs. Id 2 is the info dialog, whose view is kept so onPrepareDialog
	 * can fill it each time it is shown. Id 3 is the indeterminate loading dialog. Any other id
	 * goes to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 2 : // DIALOG_TRACK_INFO
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}})
				.create();
			break;
		}
		case 3 : // DIALOG_TRACK_INFO_LOADING
		{
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the loading dialog cancels the running fetch and clears pendingItem. A
			// result that arrives late is then ignored by its callback.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3); // DIALOG_TRACK_INFO_LOADING
					}
				}});
			dialog = progressDialog;
			break;
		}
		default : {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
	 * item is kept only when needRefreshAction is set. If a refresh was requested before the menu
	 * existed, its progress view is expanded now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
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
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				updateRefreshItem();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * True only when the service is connected and holds a playlist that isSameAs the local one.
	 * The receivers, the transport buttons and the blinker all depend on this test.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Cancels any running info fetch and drops the service reference before the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position first, so the position can be restored once the expanded
	 * list arrives. Share prefers the service's now-playing text plus a shareable URI, then the
	 * local current item, then the app name. The shuffle entries are not marked handled, so super
	 * also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.refresh :
			saveListState();
			// The list position will be restored once the playlist is loaded
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.share:
		{
			String text = "";
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				// The service's placeholder no_track text is not shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri())
				{
					if (text.length() > 0)
						text += " ";
					text += audioItem.uri;
				}
			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					text = formatNowPlaying(audioItem);
				}
			}

			if (text.length() == 0)
			{
				String name = AppInfo.getAppName(this, appNameRes);
				text = getString(R.string.listening_to, name);
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;
		}

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		default:
			break;
		}

		if (handled)
			return true;
		if (super.onOptionsItemSelected(item))
		{
			return true;
		}
		return false;
	}

	/**
	 * The second argument is the track index chosen in the context menu. It is handed to
	 * setRingtone as that method's first (track index) argument. The ringtone type is derived
	 * from requestCode instead: 1 maps to ringtone, 2 to notification, 3 to alarm. The pair stays
	 * in the pending fields until the permission flow ends.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Storage permission is the second gate, after write-settings. When it is already granted,
		// the request code selects the ringtone type right away and the pending pair is cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user asynchronously; the permission is requested
				// once the user accepts it.
				DialogInterface.OnClickListener explanationCompletedListener =
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// The pending code (1, 2 or 3) is used as the permission
									// request code, so onRequestPermissionsResult can map it back
									// to a ringtone type.
									ActivityCompat.requestPermissions(Radio257315.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								default :
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						};
				DialogInterface.OnCancelListener explanationCanceledListener =
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						explanationCompletedListener, explanationCanceledListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
			case CONTEXT_MENU_RINGTONE_REQUEST:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_NOTIFICATION_REQUEST:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ALARM_REQUEST:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * A granted result for codes 1 to 3 sets the matching type using the saved track index. The
	 * pending pair is cleared for every code, including denials and codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case CONTEXT_MENU_RINGTONE_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// pendingTrackIndex holds the track index saved by setSoundWithPermission, so it
				// goes into setRingtone's track index slot.
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_MENU_NOTIFICATION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_MENU_ALARM_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Saves the scroll position and state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each of artist, album, year, shoutcast and description is shown with its
	 * heading and divider only when its text is non-empty. For dialog 3, the fetch is chosen by
	 * item kind: live streams use StreamInfoTask, assets use AssetMetadataTask on an asset
	 * descriptor, and anything else uses RemoteMetadataTask on the URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) // DIALOG_TRACK_INFO
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty title shows the track_has_no_title text instead.
						String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(text);
					}

					View view = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null)
							{
								// Posted so the scroll runs after layout, when the description's
								// height is known and the saved offset can be reached.
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}});
							}
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) // DIALOG_TRACK_INFO_LOADING
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Example: a stream whose last query came back empty has a URI equal to
					// lastBadHtml. The dialog then opens with empty info and no network request.
					if (!differsFromLastBadHtml(item.uri))
					{
						showTrackInfo(item, StreamInfo.empty());
						return;
					}
					pendingItem = item;
					TrackInfoTaskListener taskListener = new TrackInfoTaskListener()
					{
						@Override
						public void onTrackInfo(StreamInfo info)
						{
							// Results of older requests are ignored
							if (item == pendingItem)
							{
								// Remember a stream whose info could not be read so it is not queried again
								if (info == null || info == StreamInfo.empty())
									lastBadHtml = item.uri;
								showTrackInfo(item, info);
							}
						}
					};
					StreamInfoTask infoTask = new StreamInfoTask(taskListener);
					trackInfoTask = infoTask;
					infoTask.execute(new String[]{ item.uri });
					return;
				}
				pendingItem = item;
				TrackInfoCallback taskListener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						if (info == null)
							onMetadataAvailable(null, null, null, null);
						else
							onMetadataAvailable(info.title, info.album, info.artist, info.year);
					}

					public void onMetadataAvailable(String title, String album, String artist, String year)
					{
						// Results of older requests are ignored
						if (item == pendingItem)
						{
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3); // DIALOG_TRACK_INFO_LOADING
							// A blank metadata title falls back to the playlist title. The
							// shoutcast text is emptied so that row is hidden.
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2); // DIALOG_TRACK_INFO
						}
					}
				};
				if (item.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(taskListener);
					trackInfoTask = assetTask;
					try
					{
						String uri = item.uri;
						String assetPrefix = playlist != null ? playlist.folder : null;
						// Asset URIs are relative to the playlist folder. Example: folder "music"
						// and uri "a.mp3" open "music/a.mp3" from the assets.
						if (assetPrefix != null && !"".equals(assetPrefix))
							uri = assetPrefix + "/" + uri;
						AssetFileDescriptor afd = getAssets().openFd(uri);
						assetTask.execute(new AssetFileDescriptor[]{ afd });
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the fetch is abandoned and a toast names
						// the track. The dialog removal is posted, because this runs while the
						// dialog is still being prepared.
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3); // DIALOG_TRACK_INFO_LOADING
									String text = getString(R.string.error_getting_track_info, item.title);
									Toast.makeText(Radio257315.this, text, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}
				RemoteMetadataTask metadataTask = new RemoteMetadataTask(taskListener);
				trackInfoTask = metadataTask;
				metadataTask.execute(new String[]{ item.uri });
			}
			else
			{
				// With no pending item there is nothing to fetch, so the loading dialog is
				// dismissed by a posted removal.
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3); // DIALOG_TRACK_INFO_LOADING
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, the manager's saved status decides what happens on return: an
	 * EXPANDED status triggers a new expansion, and a SAVED status reloads the file with the
	 * one-day limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio257315_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Records that a configuration-change instance is being retained. onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror the ones onCreate reads, including the "LastBad7Html" spelling, which must
	 * stay identical on both sides. The scroll offset is captured only while the info dialog is
	 * open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				int scrollY = scrollview.getScrollY();
				trackInfoScrollY = scrollY;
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

	/**
	 * Binds with BIND_AUTO_CREATE, so the service is created if needed. Receivers are registered
	 * only when their field is null, which matches onStop setting each field back to null. The
	 * final UI update does nothing until the service is connected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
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
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache task, unbinds and unregisters everything, drops the title and seek-bar
	 * references so they are looked up again, and collapses the refresh progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Radio257315_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A primaryColor of -1 means no swatch color, and the controls' background is left unchanged.
	 * The text color is applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(textColor);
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

	/**
	 * Sets the local index, then looks up the item through the adapter. A play intent is sent only
	 * when that item exists and the service is connected. trackTitleView is reset so the next UI
	 * update writes the new title. If the binding was lost, it binds again with the same intent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				// Bind again if the service is not bound
				if (!serviceBound)
				{
					serviceStarting = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is written only when the
	 * title view has to be looked up again. The progress updater is started one second later while
	 * playing.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			// The current playlist is loaded in the player: update the title,
			// the time and the buttons, and start the timer.
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				String time;
				if (position != -1)
					time = TimeFormatter.format(position);
				else
					time = "0:00";
				setCurrentTime(time);
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the title survives in the
	 * saved state.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Asks the manager to load the JSON file, with ageFilterMillis as its age limit. The answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long ageFilterMillis)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.action.LOAD", null, this, Radio257315_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257315_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", ageFilterMillis);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent
	 * starts, so the manager finds it when the intent runs.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.action.SAVE", null, this, Radio257315_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257315_playlist.json");
		Radio257315_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * If the menu has not been created yet, the request is deferred through
	 * startProgressWhenReady, and onCreateOptionsMenu acts on it later.
	 */
	private void updateRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so this returns true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * True only for a non-null URI that differs from lastBadHtml. A null URI returns false.
	 */
	private boolean differsFromLastBadHtml(String uri)
	{
		if (uri != null)
		{
			if (!uri.equals(lastBadHtml))
				return true;
		}
		return false;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means the device
	 * has none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Saves the pair, then asks for confirmation. OK opens the system write-settings page for this
	 * package, and the answer comes back in onActivityResult. Any other button, or cancelling the
	 * dialog, clears the pair.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener explanationCompletedListener =
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
							startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
							break;
						default :
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
		DialogInterface.OnCancelListener explanationCanceledListener =
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
		showConfirmDialog(getString(R.string.write_settings_permission_request), explanationCompletedListener, explanationCanceledListener);
	}

	/**
	 * Ignores null or empty messages. The single Toast is created on first use and then only has
	 * its text replaced.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Background task that compares the cache service's records with the cache files on disk and
	 * with the player state, and returns whether any record changed. The activity field must be
	 * set before execute, because doInBackground reads the playlist and service fields through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			boolean canceled = isCancelled();
			// The list is redrawn only when the task was not cancelled and at least one record
			// changed.
			if (!canceled && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		Radio257315 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updatedItem = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean cacheEnable = CacheSettings.isCacheEnabled();
				boolean download = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), so itemMatch is expected to be false for every row.
					AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean itemMatch = item.isSameAs(currentItem);
							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A record marked cached whose file is gone, or with caching
								// turned off, loses its flag. A DOWNLOADED record without the flag
								// gets the flag when its file exists, or goes back to NONE when it
								// does not.
								if (cacheItem.cached)
								{
									boolean stillCached = cacheEnable && activity.cacheFileExists(cacheItem.fileName);
									if (!stillCached)
									{
										activity.cacheService.setFlag(uri, false);
										updatedItem = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean stillCached = cacheEnable && activity.cacheFileExists(cacheItem.fileName);
									if (stillCached)
									{
										activity.cacheService.setFlag(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updatedItem = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued rows start downloading when downloads are enabled,
								// skipping live streams and rows that cannot be downloaded.
								if (download && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
								{
									// A record still marked PLAYING or STREAMING for a track the
									// service is not playing is set to STOPPED.
									if (!matches || !itemMatch)
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updatedItem = true;
									}
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service moves on to
							// the next row without counting a change.
							if (matches && itemMatch)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								else
								{
									continue;
								}
								updatedItem = true;
							}
						}
					}
				}
				else
				{
					// Without the player only the cached states are checked
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									boolean stillCached = cacheEnable && activity.cacheFileExists(cacheItem.fileName);
									if (stillCached)
										continue;
									activity.cacheService.setFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									boolean stillCached = cacheEnable && activity.cacheFileExists(cacheItem.fileName);
									if (stillCached)
									{
										activity.cacheService.setFlag(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updatedItem = true;
							}
						}
					}
				}
			}
			return new Boolean(updatedItem);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which value. Cancelling
	 * the dialog calls cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Exactly one of play and pause is visible. Playing on another playlist counts as not playing,
	 * so the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Hands the manager an empty playlist with the same settings as onCreate, plus the resource
	 * array ids, and asks it to expand and then save to the JSON file. The result arrives as
	 * PLAYLIST_EXPANDED. Refresh progress is shown until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257315_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio257315/radio_playlist_964542_661033_257315";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio257315_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257315_track_files);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257315_track_titles);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257315_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257315_track_types);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257315_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Creates the adapter once, with this activity as all three listener arguments, and later only
	 * swaps its playlist. It then restores the saved scroll row and applies the same auto-play
	 * rule as the service connection. Example: with autoPlayTrack 3 and the service stopped, track
	 * 3 plays and autoPlayTrack returns to -1.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257315));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		// Start the requested track if the player is stopped, or paused on another playlist
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// No auto-play was requested, so there is nothing to start.
				if (!autoPlayOnStart)
					return;
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches)
					playTrack(0);
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
			}
		}
	} // SetRingtoneReceiver

	/**
	 * LOADED and EXPANDED adopt the manager's playlist, force repeat OFF, apply the stored shuffle
	 * mode, merge the list into the service and refresh the list view. LOADED also saves the list
	 * back and updates the playback UI. NOT_LOADED starts an expansion. Among the errors, only an
	 * expanding error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service's list with the
				// previous local one. It is true when the service has no list yet or already plays
				// this list.
				boolean startPlaying = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio257315_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Apply the repeat mode and the shuffle mode
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinker();
					}
				}
			}
			else if ("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist, so it has to be expanded
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean startPlaying = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio257315_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					// Apply the repeat mode and the shuffle mode
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshAdapter();
					if (startPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app964542.Radio257315.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws if the status string is not a PlaylistStatus constant.
					PlaylistStatus status2 = PlaylistStatus.valueOf(status);
					switch (status2)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	} // PlaylistManagerReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	} // AudioCacheServiceReceiver

	/**
	 * Ignores every broadcast unless the service plays this playlist. State changes drive the
	 * buttons, the time, the title and the blinker, and each one ends with a redraw of the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
				// Preparing shows the pause button and resets the time to 0:00, because a new
				// track is about to start.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinker();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					// After a stop, the title is blanked unless it already shows the no_track
					// placeholder.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinker();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinker();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinker();
					break;
				default:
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
					// The seek position sets the time text, and also the seek bar when one is
					// present.
					int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					// Text arriving after a stop is blanked unless the title already shows
					// no_track. Empty or missing text becomes the no_track placeholder.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
			{
				// A service error replaces the title text. A missing message leaves the title as
				// it was.
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	} // AudioServiceReceiver
}
