/*
 * Shows an audio playlist, live streams included, in a RecyclerView and drives playback through a
 * bound AudioService. onCreate picks the playlist source. An expandable list is requested
 * asynchronously from Radio257295_PlaylistManager, and the result arrives as a local broadcast in
 * PlaylistManagerReceiver. Any other list is built at once from resource arrays. onStart binds the
 * audio service and registers the three receivers, and onStop undoes both and saves the list. The
 * `playlist` field is shared by the adapter, the service connection and every handler, and
 * playback commands go to the service as started intents. The track-info dialogs and the ringtone
 * permission chain run through the managed-dialog and permission callbacks.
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
 * Serves as the click listener for the playback buttons that onCreate wires up, and as the
 * item-click and context-menu listener for the PlaylistAdapter that refreshTrackList creates with
 * `this`. onClick tells the buttons apart by view id.
 */
public class Radio257295 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257295_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so every instance of this activity shares one checker for the reachability test in
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static String getEventName()
	{
		// Worked value: "Radio".toLowerCase() is "radio", so the method returns "radio_event".
		String eventName = "Radio".toLowerCase() + "_event";
		return eventName;
	}

	public Radio257295()
	{
		// A value of -1 in appLabelRes, pendingRequestCode, pendingTrackIndex, lastRotation and
		// autoPlayTrack means "not set". onCreate resolves appLabelRes. The ringtone flow fills
		// the pending pair. autoPlayTrack is read from the launch intent. The Handler is bound to
		// the looper of the thread that constructs the activity, and showTrackInfo later posts its
		// dialog work there.
		super();
		appLabelRes = -1;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		playerMode = PlayerType.STREAM;
		toast = null;
		// Both accent colours start at the same fixed value until setToolbarColor replaces them
		// from the theme or from the toolbar swatch.
		accentColor = -536870913;
		accentColorAlt = -536870913;
		shareMenuEnabled = true;
		shareActionVisible = true;
		handler = new Handler();
		lastRotation = -1;
		autoPlayTrack = -1;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void loadPlaylist(long maximumAge)
	{
		// The load runs in the playlist manager service and nothing is returned here.
		// PlaylistManagerReceiver receives PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
		// makes it fall back to expandPlaylist. maximumAge is passed through in milliseconds:
		// onCreate passes 0 or MAX_PLAYLIST_AGE, and onRestart passes MAX_PLAYLIST_AGE.
		Intent load = new Intent("com.mivorio.dev661033.app964542.Radio257295.PlaylistManager.action.LOAD", null, this, Radio257295_PlaylistManager.class);
		load.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257295_playlist.json");
		load.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
		startService(load);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	/**
	 * Reconciles the cache service's records for every playlist item against the cache settings,
	 * the files on disk and the audio service's play state, off the main thread. It returns
	 * whether any record changed so that onPostExecute can redraw the list. doInBackground
	 * dereferences `activity` at once, so the field must be set before execute. onStop cancels the
	 * task, and the loops check isCancelled on each item.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		Radio257295 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;
			// If there is no playlist or no bound cache service, nothing is reconciled and the
			// result is false.
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean useCache = CacheSettings.isCacheEnabled();
				boolean preload = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null)
				{
					// A track counts as current only when this activity's list is the one the
					// service holds. Otherwise an empty item stands in, so the per-item isSameAs
					// test below has a fixed value to compare against.
					boolean currentItemPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (currentItemPlaying)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String from = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.isDownloaded(from))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(from);
								// The cached flag is cleared when caching is turned off, when the
								// record has no file name, or when the file the cache path points
								// to no longer exists. For example, a deleted file with caching on
								// gives ok=false, so setFlag(from, false) runs and the list is
								// redrawn.
								if (cacheItem.cached)
								{
									boolean ok = true;
									if (!useCache)
									{
										ok = false;
									}
									else if ((activity.cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || !(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()))
									{
										ok = false;
									}
									if (!ok)
									{
										activity.cacheService.setFlag(from, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A download that finished but was never flagged is counted as
									// a change in every case. It is promoted to cached when the
									// file exists and caching is on, and is reset to NONE
									// otherwise, so a missing file can be downloaded again later.
									changed = true;
									boolean ok = true;
									if (!useCache)
									{
										ok = false;
									}
									else if ((activity.cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || !(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()))
									{
										ok = false;
									}
									if (ok)
									{
										activity.cacheService.setFlag(from, true);
									}
									else
									{
										activity.cacheService.setStatus(from, CacheItem.CacheState.NONE);
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are only handed to download when preloading is
								// enabled, and only if they are downloadable and not live streams,
								// since a live stream has no end to download.
								if (preload && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark left on a track that the service
									// is not currently playing from this list is reset to STOPPED,
									// so at most the service's own track keeps a playing mark.
									if (!currentItemPlaying || !currentTrack)
									{
										activity.cacheService.setStatus(from, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// This runs whether or not the track is downloaded. The current
							// track's record is set from the service: playing and streaming gives
							// STREAMING, playing alone gives PLAYING, and paused gives PAUSED. Any
							// other state leaves the record as it is. Each run during playback
							// therefore reports a change and redraws the list.
							if (currentItemPlaying && currentTrack)
							{
								CacheItem.CacheState newState = null;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									newState = CacheItem.CacheState.PAUSED;
								}
								if (newState != null)
								{
									activity.cacheService.setStatus(from, newState);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the cached-flag and DOWNLOADED
					// reconciliation happens here. No downloads are started and no play states are
					// written.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String from = item.uri;
							if (activity.cacheService.isDownloaded(from))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(from);
								if (cacheItem.cached)
								{
									boolean ok = true;
									if (!useCache)
									{
										ok = false;
									}
									else if ((activity.cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || !(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()))
									{
										ok = false;
									}
									if (!ok)
									{
										activity.cacheService.setFlag(from, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean ok = true;
									if (!useCache)
									{
										ok = false;
									}
									else if ((activity.cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || !(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()))
									{
										ok = false;
									}
									if (ok)
									{
										activity.cacheService.setFlag(from, true);
									}
									else
									{
										activity.cacheService.setStatus(from, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// AsyncTask is used as a raw type, so the flag is boxed and onPostExecute casts it
			// back.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled task, which onStop cancels, or a pass that changed nothing, leaves the
			// adapter alone.
			if (!isCancelled() && changed && (activity.trackList != null))
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app964542.Radio257295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before `playlist` is overwritten, so it compares the service's
				// list with the old list. The service list is replaced only if it is empty or
				// shows the same list this activity showed.
				boolean replacePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Lists from the manager always get repeat OFF and the saved shuffle mode,
				// whatever the stored file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Radio257295_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the adapter refresh, so refreshTrackList's
					// autoplay check sees the service holding the new list. savePlaylist then
					// writes the list back through the manager.
					syncServicePlaylist(playlist);
					refreshTrackList();
					savePlaylist();
					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// If the service is paused on this list, the time display starts blinking
					// again, because the blink state is not carried across a reload.
					if ((audioService != null) && isPlayingThisList() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev661033.app964542.Radio257295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no stored list to load, the list is rebuilt from resources. expandPlaylist
				// shows the refresh spinner until PLAYLIST_EXPANDED or ERROR arrives.
				expandPlaylist();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// This follows the loaded case, with two differences: it does not save, because
				// expandPlaylist already asked the manager to save after expanding, and it does
				// not refresh the playback controls. The spinner stops even when no playlist came
				// back.
				boolean replacePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Radio257295_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev661033.app964542.Radio257295.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Enum.valueOf throws for a status name that PlaylistStatus does not define. Only
				// an expansion error needs action here: it stops the spinner that expandPlaylist
				// started.
				String statusText = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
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

	/**
	 * Name of the shared-preferences file behind getPrefs, which holds PLAYLIST_MODE and
	 * REPEAT_MODE. POSITION_INDEX, CURRENT_TRACK and PLAYER_STATE are kept in the activity's own
	 * getPreferences file instead, by savePosition and refreshTrackList.
	 */
	protected static final String AUDIO_PREFS = "com.mivorio.dev661033.app964542.AudioActivity";
	protected static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	protected static final String REPEAT_MODE = "REPEAT_MODE";
	protected static final String POSITION_INDEX = "listIndex";
	protected static final String CURRENT_TRACK = "currentTrack";
	protected static final String PLAYER_STATE = "playerState";
	/**
	 * GETTING_TRACK_INFO through NEED_REFRESH_ACTION, except the two dialog ids, are keys in the
	 * instance-state bundle. onSaveInstanceState writes them and onCreate reads them back.
	 */
	protected static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	protected static final String LAST_BAD7_RESPONSE = "LastBad7Html";
	protected static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	protected static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	protected static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	protected static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	protected static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	protected static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	protected static final String TRACK_INFO_YEAR = "TrackInfoYear";
	protected static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	protected static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	protected static final String STATUS_TEXT = "StatusText";
	protected static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	protected static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog. The first is the
	 * progress dialog shown while a fetch runs, and the second shows the result.
	 */
	protected static final int GET_TRACK_INFO_DIALOG = 3;
	protected static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Launch-intent extra giving the index to play once the service is bound. It is read only on a
	 * fresh start, and FROM_NOTIFICATION on the same intent disables playing index 0
	 * automatically.
	 */
	protected static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	/**
	 * 86400000 ms is 24 hours, the maximum age passed to the manager on normal loads.
	 */
	protected static final long MAX_PLAYLIST_AGE = 86400000L;
	protected static final String FROM_NOTIFICATION = "fromNotification";
	/**
	 * WRITE_SETTINGS is the request code for the system write-settings screen, checked in
	 * onActivityResult. RINGTONE_PERMISSION matches request code 1 from the ringtone menu group.
	 * Codes 2 and 3 are the notification and alarm groups, which map to ringtone types 2 and 4.
	 */
	protected static final int WRITE_SETTINGS = 50;
	protected static final int RINGTONE_PERMISSION = 1;
	int appLabelRes;
	/**
	 * trackInfoView and the trackInfo strings below hold what the track-info dialog shows.
	 * showTrackInfo fills them, onPrepareDialog copies them into the view, and they are saved so
	 * the dialog can be shown again after recreation.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set while a track-info fetch is pending. Because it is saved in the bundle, a recreated
	 * activity that finds it set passes max age 0 when loading the list.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running fetch task. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Holds the last stream uri whose info fetch got a bad response. isNewBadHtml checks it so
	 * that the same stream skips the network next time. volatile makes the write from the fetch
	 * listener visible to other threads.
	 */
	volatile String badPageHtml;
	/**
	 * True when the playlist goes through the manager service (load, expand, save) instead of
	 * being built from resources in onCreate. It decides whether onStop saves and whether
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It starts index 0 once
	 * the list and the service are both ready, and is then cleared.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingConfig;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcasts;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The refresh menu item whose action view serves as the busy spinner. It is null before the
	 * menu exists and when the menu drops the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a spinner is requested before the menu exists. onCreateOptionsMenu then starts the
	 * spinner.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * pendingRequestCode and pendingTrackIndex remember which ringtone request and which track are
	 * waiting on a permission dialog or the settings screen, so the callbacks can finish the job.
	 * Both return to -1 once the job is handled or refused.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	private PlayerType playerMode;
	private Toast toast;
	private int toolbarColor;
	private int accentColor;
	private int accentColorAlt;
	private AudioCacheService cacheService;
	private AudioService audioService;
	private boolean audioBound;
	/**
	 * Set as soon as bindService is called. This keeps onStart and playTrack from binding again
	 * while the connection is still pending, and onStop clears it after unbinding.
	 */
	private boolean bindRequested;
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionVisible;
	/**
	 * Blink phase that the blinker flips on each tick.
	 */
	private boolean timeBlinkOn;
	private final Handler handler;
	private int autoPlayTrack;
	private int lastRotation;

	// Toggles the time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The view is null after onStop, and then the tick does nothing. The phase is flipped
			// only when the view is present, and the stop paths set VISIBLE themselves because the
			// last tick may have hidden it.
			if (currentTimeView != null)
			{
				if (timeBlinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	// Updates the time counter every second while a track is playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The updater posts itself again after 1000 ms only while the service reports playing,
			// so the loop ends by itself on pause or stop. A position of -1 shows "0:00", and it
			// is also written to the seek bar as it is.
			if (audioService != null) {
	    		if (seekBar != null) {
	    			int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					} // END IF
	    		} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					} // END IF
	    		} // END if
			} // END if
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's list.
			// Another list's playback therefore cannot change these controls.
			if (isPlayingThisList())
			{
				String text;
				if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
				{
					text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
					intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(text))
					{
						case Playing:
							// Playing stops any blinking left from a pause and forces the time
							// visible, because a blink tick may have hidden it.
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							if ((blinker != null) && (currentTimeView != null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Preparing:
							if (audioService != null)
							{
								// Preparing resets the progress to 0 and "0:00" before the new
								// track reports a position.
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if ((blinker != null) && (currentTimeView != null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								// Paused starts blinking the time. The Playing, Preparing and
								// Stopped cases each stop it again.
								blinker.start();
							}
							break;
						case Stopped:
							if (seekBar == null)
							{
								// onStop clears the cached seek bar, so it is looked up again here
								// before it is reset.
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if ((blinker != null) && (currentTimeView != null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null)
							{
								// Stopping clears the title unless it already shows the "no track"
								// text, which stays visible.
								if (!statusText.equals(getString(R.string.no_track)))
								{
									setTrackTitle("");
								}
							}
							break;
						default:
							break;
					}
					// After any state change the adapter is told to rebind its rows so they
					// reflect the new state.
					RecyclerView.Adapter listAdapter = trackList.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// A missing position extra counts as 0, so the time reads "0:00".
						int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty or missing text shows the "no track" string. A real text that
					// arrives after the service stopped is blanked, unless the title already shows
					// "no track". For example, "Song" arriving while Stopped, with title "Other",
					// sets the title to "".
					text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
					if ((text != null) && (text.length() != 0))
					{
						if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !(statusText.equals(getString(R.string.no_track))))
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
				else if (!"com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action))
				{
					// TRACK_CHANGED is taken but deliberately does nothing. Only ERROR is acted
					// on, and its message replaces the title when present.
					if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
					{
						text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
						if (text != null)
						{
							setTrackTitle(text);
						}
					}
				}
			}
		}
	}

	private void requestStoragePermission(int requestCode, int id)
	{
		// The request is recorded first, because the dialog listener, onRequestPermissionsResult
		// and onActivityResult read these fields instead of the arguments.
		pendingRequestCode = requestCode;
		pendingTrackIndex = id;
		int status = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		// checkSelfPermission returns PERMISSION_GRANTED when granted; any other value leads
		// to a request.
		if (status != PackageManager.PERMISSION_GRANTED)
		{
			// If the user denied the permission before, a rationale dialog comes first. Only its
			// OK button goes on to the system request, which returns to onRequestPermissionsResult
			// with the same code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// This reads the field rather than the requestCode argument,
								// because the listener runs later, after the dialog closes.
								ActivityCompat.requestPermissions(Radio257295.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, buttonClickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}
		else
		{
			// The permission is already granted, so the job runs at once. Request codes 1, 2 and 3
			// become ringtone types 1, 2 and 4, the values getRingtoneTypeName accepts, and the
			// pending pair is then cleared.
			switch (requestCode)
			{
				case 1:
					setRingtoneFromTrack(id, 1);
					break;
				case 2:
					setRingtoneFromTrack(id, 2);
					break;
				case 3:
					setRingtoneFromTrack(id, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private String buildListeningText(AudioItem item)
	{
		// Builds the text to share. A titled item gives "title (album, artist, year)", listing
		// only the non-empty parts, followed by the uri if it can be shared. Example: title
		// "Song", album "A", no artist, year "1999" and a shareable uri U give "Song (A, 1999) U".
		// An untitled item falls back to its bare uri, or to "", and the result is wrapped in the
		// listening_to string.
		String trackTitle = "";
		if (item != null)
		{
			trackTitle = item.title;
			if ((trackTitle == null) || (trackTitle.length() <= 0))
			{
				trackTitle = item.uri;
				if ((trackTitle != null) && (trackTitle.length() > 0))
				{
					trackTitle = item.uri;
				}
				else
				{
					trackTitle = "";
				}
			}
			else
			{
				String album = item.album;
				String artist = item.artist;
				String info = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasInfo = (info != null) && (info.length() > 0);
				if (hasAlbum || hasArtist || hasInfo)
				{
					trackTitle += " (";
					if (hasAlbum)
					{
						trackTitle = trackTitle + album;
						if (hasArtist)
						{
							trackTitle = trackTitle + ", " + artist;
						}
						if (hasInfo)
						{
							trackTitle = trackTitle + ", " + info;
						}
					}
					else if (hasArtist)
					{
						trackTitle = trackTitle + artist;
						if (hasInfo)
						{
							trackTitle = trackTitle + ", " + info;
						}
					}
					else if (hasInfo)
					{
						trackTitle = trackTitle + info;
					}
					trackTitle += ")";
				}
				if (item.hasShareableUri())
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	private void showToast(String text)
	{
		// A single Toast is reused, so quick toggles replace its text instead of queueing. The
		// menu paths pass null, and null or empty text shows nothing.
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The saved preference takes priority; Enum.valueOf throws if the stored name is not a
		// ShuffleMode. With nothing saved it falls back to the playlist's mode, then the
		// service's, then SEQUENTIAL.
		String savedMode = getPrefs().getString(PLAYLIST_MODE, null);
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		// The mode is set on both lists, because the service may hold a separate instance of this
		// list. It is persisted with commit, which writes synchronously before the toast.
		Playlist audioPlaylist;
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		else
		{
			audioPlaylist = null;
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
		}
		SharedPreferences audioPrefs = getPrefs();
		if (audioPrefs != null)
		{
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		showToast(toast);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		// The service sets its own repeat mode; the local list and REPEAT_MODE are then updated to
		// match.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences audioPrefs = getPrefs();
		if (audioPrefs != null)
		{
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		showToast(toast);
	}

	private void setTrackTitle(String title)
	{
		// statusText keeps the last title for the Stopped and NOW_PLAYING checks and for the saved
		// bundle. The view is looked up again when the cached reference is null, as it is after
		// onStop or playTrack.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean active)
	{
		// The pause button shows only when the caller reports activity and the service is playing
		// this list. In any other case the play button shows instead, so exactly one of the two is
		// visible.
		boolean playing = active && isPlayingThisList();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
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

	private void refreshPlaybackUi()
	{
		// Nothing happens unless the service is playing this list. The title is set only when
		// trackTitleView is null, which happens after playTrack or onStop cleared it, so an
		// existing title is not overwritten.
		if ((audioService != null) && isPlayingThisList())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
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
					if (currentTimeView != null)
					{
						// The progress loop starts only while playing; progressUpdater then
						// reposts itself.
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isPlayingThisList()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With newPlaylist not null, a service that holds no list simply takes it. When the
		// service's list differs from the activity's field and is not the same list as
		// newPlaylist, the method returns and the service keeps its list. Otherwise the service's
		// current item is looked up in the new list, first by item and then by uri. For example, a
		// track at index 2 in the service's copy that sits at index 5 in the new list makes index
		// 5 current.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!currentPlaylist.matches(playlist))
				{
					if (!currentPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					if ((currentIndex == -1) || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							currentIndex = newPlaylist.indexOf(current);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the service state lets the new list report the same playback state that
				// savePosition stores.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private String getRingtoneTypeName(int type)
	{
		// Only 1, 2 and 4 are valid, mapped to the ringtone, notification and alarm names. Any
		// other value throws, and the callers pass only these three.
		int resId = -1;
		switch (type)
		{
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void requestWriteSettings(int requestCode, int id)
	{
		// The pair is recorded before the dialog, because the settings screen returns through
		// onActivityResult, which continues with requestStoragePermission only if the pair is
		// still set.
		pendingRequestCode = requestCode;
		pendingTrackIndex = id;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: data uri opens the write-settings page for this app's
						// package, and the result comes back with request code WRITE_SETTINGS.
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
						startActivityForResult(settingsIntent, WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, buttonClickListener, cancelListener);
	}

	private void setRingtoneFromTrack(int position, int type)
	{
		// Checks run in a fixed order: external storage mounted, a playlist present, a valid
		// index, not a live stream, and for type 1 a phone radio. Each failure shows a long toast.
		// On success SetRingtoneService receives the item, the playlist folder and the type, and
		// reports back through SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String typeName = getRingtoneTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if ((!hasPhoneService()) && (type == 1))
					{
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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
				else
				{
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeName = getRingtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void refreshTrackList()
	{
		if (trackList == null)
		{
			return;
		}
		if (trackList.getAdapter() == null)
		{
			// The first call creates the adapter with `this` as item-click and context-menu
			// listener. Later calls only swap in the current list.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257295);
			trackList.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls back to the first fully visible row that savePosition stored, or to 0 if
			// nothing was saved.
			int position = prefs.getInt(POSITION_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			// An explicit autoPlayTrack is used once and then cleared. Whether it is the intent's
			// index or index 0 for autoPlayOnStart, playback starts only when the service is
			// stopped, or paused on another list, so a list that is already playing is not
			// interrupted. If the service is not bound yet, audioConnection repeats the same test
			// when it connects.
			if (autoPlayTrack >= 0)
			{
				boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayOnStart = false;
		}
	}

	private void setToolbarColor(int toolbarColor)
	{
		// -1 means "take the colour from the toolbar theme". If that theme attribute is missing,
		// accentColor keeps its previous value. The play, pause and stop icons and both text views
		// are then tinted with accentColor.
		if (toolbarColor == -1)
		{
			int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, theme));
				accentColor = toolbarColor;
			}
		}
		else
		{
			accentColor = toolbarColor;
		}
		accentColorAlt = accentColor;
		int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			accentColorAlt = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, theme), accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

	}

	@Override
	protected void onToolbarSwatchReady(int primary, int accent)
	{
		// A primary of -1 leaves the control bar background unchanged. The accent is passed on, so
		// -1 there also falls back to the theme.
		if (primary != -1)
		{
			toolbarColor = primary;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		setToolbarColor(accent);
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The list's index is set first, so the service receives it already pointing at the
			// chosen track. If the adapter has no item at that index, no play command is sent.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Clearing the cached title view makes the next refreshPlaybackUi set the title
				// again for the new track.
				trackTitleView = null;
				if (!audioBound)
				{
					bindRequested = true;
					// If the service is not bound yet, it is bound here and onServiceConnected
					// refreshes the controls. Otherwise the controls are refreshed at once.
					bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	private void savePosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, with NO_POSITION stored as 0. The list's
			// playback state and current index are saved with it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(POSITION_INDEX, index);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent save = new Intent("com.mivorio.dev661033.app964542.Radio257295.PlaylistManager.action.SAVE", null, this, Radio257295_PlaylistManager.class);
		save.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257295_playlist.json");
		// The intent carries only the file name; the list itself goes to the manager through its
		// static setter just before the service is started.
		Radio257295_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	private void expandPlaylist()
	{
		// The list is built empty from the path and modes and set as the manager's current list.
		// The manager is then asked to fill it from the four resource arrays and to save it
		// afterwards. The spinner starts here and stops when PLAYLIST_EXPANDED or an ERROR with
		// ERROR_EXPANDING arrives.
		Intent expand = new Intent("com.mivorio.dev661033.app964542.Radio257295.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257295_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio257295/radio_playlist_964542_661033_257295";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Playlist expandedPlaylist = playlistExpander.build();
		Radio257295_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		expand.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257295_track_files);
		expand.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257295_track_titles);
		expand.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257295_track_descriptions);
		expand.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257295_track_types);
		expand.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257295_playlist.json");
		expand.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		startRefreshSpinner();
	}

	private boolean canWriteSettings()
	{
		// Before Android M the app cannot be refused this, so the check passes at once.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhoneService()
	{
		// When no TelephonyManager is available, the device is assumed to have phone service.
		boolean has = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			has = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return has;
	}

	private void startRefreshSpinner()
	{
		// Before the menu exists, the spinner request is only recorded, and onCreateOptionsMenu
		// starts it later.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// OK and Cancel share one listener, which tells them apart by `which`. Dismissing the
		// dialog outside both buttons goes to cancelListener.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The activity creates each managed dialog once and reuses it, while onPrepareDialog
		// refills it on every showDialog. The info view is kept in trackInfoView so
		// onPrepareDialog and onSaveInstanceState can reach its fields.
		Dialog dialog = null;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Dismissing the info dialog in either way clears showingTrackInfo, so it
						// is not shown again after recreation.
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, closeListener).setOnCancelListener(cancelListener);
				dialog = builder.create();
				break;
			}
			case GET_TRACK_INFO_DIALOG:
			{
				String message = getString(R.string.getting_track_info);
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(message);
				progress.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch, clears the pending
						// item and removes the dialog, so a later request creates it afresh.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				};
				progress.setOnCancelListener(cancelListener);
				dialog = progress;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private boolean isNewBadHtml(String html)
	{
		// Returns true for a non-null value that differs from the last one recorded as bad. For
		// example, with badPageHtml holding uri U, isNewBadHtml(U) is false and onPrepareDialog
		// shows empty info without fetching.
		boolean newHtml = html != null;
		if (newHtml)
		{
			if (html.equals(badPageHtml))
			{
				newHtml = false;
			}
		}
		return newHtml;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// Each row group (heading, divider line and text) is shown only when its value is
				// non-empty, and hidden with GONE otherwise. A missing title shows the "no title"
				// text instead.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (textView != null)
						{
							String text = trackInfoTitle;
							if ((text == null) || (text.length() <= 0))
							{
								text = getString(R.string.track_has_no_title);
							}
							textView.setText(text);
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// The saved scroll offset is applied in a posted runnable,
									// after the dialog lays out the new text. Scrolling at once
									// would be clamped to the old content height.
									scrollView.post(new Runnable()
									{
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
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.GONE);
							}
							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case GET_TRACK_INFO_DIALOG:
			{
				// Preparing the progress dialog starts the fetch. Live streams use StreamInfoTask
				// unless their uri is already recorded as bad. Assets are read from the app's
				// assets, and other items use RemoteMetadataTask. Each path ends in showTrackInfo.
				final AudioItem pendingItem = pendingInfoItem;
				if (pendingItem != null)
				{
					if (pendingItem.type.isLiveStream())
					{
						if (isNewBadHtml(pendingItem.uri))
						{
							pendingInfoItem = pendingItem;
							StreamInfoTask.ResultListener infoListener = new StreamInfoTask.ResultListener()
							{
								@Override
								public void onResult(StreamInfo info)
								{
									if (info != null)
										success(info);
								}

								@Override
								public void onError(String uri, int code)
								{
									// An unreachable stream shows empty info. Any other error code
									// records the uri as bad, so the next request skips the fetch,
									// and shows info as null.
									if (code == StreamInfoTask.UNREACHABLE)
										exception();
									else
										badResponse(null, uri);
								}

								public void success(StreamInfo info)
								{
									showTrackInfo(pendingItem, info);
								}

								public void badResponse(StreamInfo info, String html)
								{
									badPageHtml = html;
									showTrackInfo(pendingItem, info);
								}

								public void exception()
								{
									showTrackInfo(pendingItem, StreamInfo.empty());
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(infoListener);
							infoTask = streamTask;
							streamTask.execute(new String[] {pendingItem.uri});
						}
						else
						{
							showTrackInfo(pendingItem, StreamInfo.empty());
						}
					}
					else
					{
						pendingInfoItem = pendingItem;
						TrackInfoCallback infoListener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								showTrackInfo(pendingItem, info);
							}

							public void exception()
							{
								showTrackInfo(pendingItem, (TrackInfo)null);
							}
						};
						if (pendingItem.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
							infoTask = assetTask;
							try
							{
								String file = pendingItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// A non-empty playlist folder is prefixed to the asset name. For
								// example, folder "f" and uri "a.mp3" open "f/a.mp3".
								if ((folder != null) && !"".equals(folder))
								{
									file = folder + "/" + file;
								}
								AssetFileDescriptor afd = getAssets().openFd(file);
								assetTask.execute(new AssetFileDescriptor[] {afd});
							}
							catch (IOException ex)
							{
								// If the asset cannot be opened, the pending state is cleared and
								// a null result is still posted, so the progress dialog is
								// replaced instead of staying open.
								ex.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{

										@Override
										public void run()
										{
											showTrackInfo(pendingItem, (TrackInfo)null);
										}
									});
								}
							}
						}
						else
						{
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoListener);
							infoTask = remoteTask;
							remoteTask.execute(new String[] {pendingItem.uri});
						}
					}
				}
				else if (handler != null)
				{
					// With no pending item, for example after recreation cleared it, the progress
					// dialog is removed in a posted runnable instead of during this prepare call.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					});
				}
				break;
			}
		}
	}

	private void showTrackInfo(AudioItem item, StreamInfo info)
	{
		// The fetch state is cleared at once, and the dialog swap is posted to the handler so the
		// dialog calls run on its looper.
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null)
		{
			final AudioItem pendingItem = item;
			final StreamInfo pendingInfo = info;
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);
					String shoutcast = "";
					// This is a reference comparison with the shared empty value. A real result
					// appends its song title after a blank line and builds five lines: online or
					// offline status, current and unique listeners, peak, maximum, and bitrate.
					if ((pendingInfo != null) && (pendingInfo != StreamInfo.empty()))
					{
						String lb = System.getProperty("line.separator");
						trackInfoTitle = pendingInfo.getSongTitle().length() > 0 ? pendingItem.title + lb + lb + pendingInfo.getSongTitle() : pendingItem.title;
						int status = pendingInfo.status;
						StringBuilder sb = new StringBuilder();
						sb.append(getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lb);
						sb.append(getString(R.string.metadata_current_listeners, pendingInfo.currentListeners, pendingInfo.uniqueListeners)).append(lb);
						sb.append(getString(R.string.metadata_peak_listeners, pendingInfo.peakListeners)).append(lb);
						sb.append(getString(R.string.metadata_max_listeners, pendingInfo.maxListeners)).append(lb);
						sb.append(getString(R.string.metadata_bitrate, pendingInfo.bitrate));
						shoutcast = sb.toString();
					}
					else
					{
						trackInfoTitle = pendingItem.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Stream results never carry artist, album or year, so those fields are
					// cleared, and the description comes from the playlist item.
					trackInfoDescription = pendingItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(pendingItem.uri);
				}
			});
		}
	}

	private void showTrackInfo(AudioItem item, TrackInfo info)
	{
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null)
		{
			final AudioItem pendingItem = item;
			final TrackInfo pendingInfo = info;
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);
					// Each fetched field is used when non-empty, and otherwise the playlist item's
					// value is used. Year has no fallback and becomes "".
					if ((pendingInfo != null) && (pendingInfo.title != null) && (pendingInfo.title.length() > 0))
					{
						trackInfoTitle = pendingInfo.title;
					}
					else
					{
						trackInfoTitle = pendingItem.title;
					}
					if ((pendingInfo != null) && (pendingInfo.artist != null) && (pendingInfo.artist.length() > 0))
					{
						trackInfoArtist = pendingInfo.artist;
					}
					else
					{
						trackInfoArtist = pendingItem.artist;
					}
					if ((pendingInfo != null) && (pendingInfo.album != null) && (pendingInfo.album.length() > 0))
					{
						trackInfoAlbum = pendingInfo.album;
					}
					else
					{
						trackInfoAlbum = pendingItem.album;
					}
					if ((pendingInfo != null) && (pendingInfo.year != null) && (pendingInfo.year.length() > 0))
					{
						trackInfoYear = pendingInfo.year;
					}
					else
					{
						trackInfoYear = "";
					}
					trackInfoShoutcast = "";
					trackInfoDescription = pendingItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When visible, share is pinned as an always-shown action with its own icon. Otherwise it
		// is removed from the menu.
		if (shareActionVisible) {
			MenuItem item;

            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

		// The refresh item is kept only for lists the manager can expand. A spinner requested
		// before the menu existed starts here.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A running fetch is cancelled so its callback does not post dialog work for a destroyed
		// activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int id = item.getItemId();
		switch (id)
		{
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshTrackList can restore
				// it when the new list arrives.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.share:
			{
				String listeningText = "";
				// With a current track in the service, the now-playing text is shared unless it is
				// "no track", with a shareable uri appended. Otherwise the list's current item is
				// described by buildListeningText, and as a last resort the app name is used.
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						listeningText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if ((item1 != null) && item1.hasShareableUri())
					{
						if (listeningText.length() > 0)
						{
							listeningText += " ";
						}
						listeningText += item1.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem item1 = playlist.getCurrentItem();
					listeningText = buildListeningText(item1);
				}
				if (listeningText.length() == 0)
				{
					listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(share);
				break;
			}
			case R.id.shuffle_mode_on:
				// The shuffle items update the mode but report not handled, so
				// super.onOptionsItemSelected also sees them.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					// Without a playlist the repeat items are left to super.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item) == true)
			{
				return true;
			}
			return false;
		}
		else
		{
			return true;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Startup order matters. Views are found before the saved state is applied, because
		// setTrackTitle needs the title view. Autoplay flags are settled before any playlist
		// source can call refreshTrackList.
		super.onCreate(savedInstanceState);

		localBroadcasts = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio257295_activity_title);

		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			// The control bar layout is inflated into the stub. If nothing comes back, the stub is
			// hidden.
			controlStub.setLayoutResource(R.layout.radio_controls);
			// The inflated root keeps the id it has in radio_controls.
			controlStub.setInflatedId(View.NO_ID);
			View controlView = controlStub.inflate();
			if (controlView == null)
			{
				controlStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		trackList = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its size, so it
		// can skip relayout.
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appLabelRes == -1)
		{
			appLabelRes = AppInfo.getAppNameRes(this);
		}
		boolean autoStart = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			badPageHtml = savedInstanceState.getString(LAST_BAD7_RESPONSE);
			pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A saved pending item means a fetch was in progress, and autoStart makes the load
			// below use max age 0.
			if (pendingInfoItem != null)
			{
				autoStart = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			if (savedInstanceState == null)
			{
				// The autoplay index is read only on a fresh start, so recreation does not restart
				// the chosen track.
				autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
			}
			fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
		// If the manager is already loading or expanding, no new request is sent. The list will
		// arrive through the receiver registered in onStart. Expandability is worked out again
		// only on a fresh start, and a running expansion shows the spinner.
		if (Radio257295_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257295_track_types, R.array.Radio257295_track_files);
			}
			if (Radio257295_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257295_track_types, R.array.Radio257295_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = 0L;
				// Normally a stored list up to 24 hours old is requested. While the info dialog is
				// showing or a fetch was pending, max age 0 is passed instead.
				if (!showingTrackInfo && !autoStart)
				{
					maxAge = MAX_PLAYLIST_AGE;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// A list that cannot be expanded is built synchronously from the resource arrays
				// and shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio257295/radio_playlist_964542_661033_257295";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this,
						R.array.Radio257295_track_files,
						R.array.Radio257295_track_titles,
						R.array.Radio257295_track_descriptions,
						R.array.Radio257295_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.id = getClass().getName();
				playlist = loadedExpander.build();
				refreshTrackList();
			} // END if
		} // END if

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// The display rotation is stored in lastRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		setToolbarColor(-1);
	} // end onCreate

	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		// The service is bound once per start. bindRequested covers the time before
		// onServiceConnected, so a playTrack in that window does not bind a second time.
		if (!audioBound && !bindRequested)
		{
			bindRequested = true;
			Intent ai = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
			ai.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(ai, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null. onStop unregisters it and
		// clears the field, so a later onStart registers it again exactly once.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcasts.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcasts.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257295.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257295.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257295.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcasts.registerReceiver(playlistReceiver, filter);
			}
		}

		// If the service is already bound from an earlier start, the controls are brought up to
		// date here. A new binding refreshes them again in onServiceConnected.
		refreshPlaybackUi();
	} // end onStart

	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();
		retainingConfig = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable lists are saved on stop unless the manager is already saving or expanding,
		// which would overlap the write.
		if (playlistExpandable && !Radio257295_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		} // end if

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound)
		{
			// Unbinding resets both flags, so the next onStart binds again.
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null)
		{
			localBroadcasts.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcasts.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcasts.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views cached here are dropped, so the setters look them up again when the activity
		// returns.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	} // end onStop

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			// After a restart, a list last left EXPANDED is expanded again, and a SAVED one is
			// reloaded with the 24-hour age limit.
			PlaylistStatus status = Radio257295_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(MAX_PLAYLIST_AGE);
			}
		}
	} // end onRestart


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
		}
		outState.putString(LAST_BAD7_RESPONSE, badPageHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The info dialog's scroll offset is read only while the dialog is showing, because the
		// view may be stale otherwise.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onClick(View view)
	{

		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play restarts at the list's current index, or at 0 without a list, after
					// handing the list to the service.
					play.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					play.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
					startService(play);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this list, previous goes through the service. Otherwise
				// only the local list's index moves and the rows are redrawn, and nothing starts
				// playing.
				if (isPlayingThisList())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisList())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					String shuffleOnText = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleOnText);
				}
				else
				{
					String shuffleOffText = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOffText);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
				// playlist the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						String repeatOneText = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatOneText);
						break;
					case ONE_TRACK:
						String repeatAllText = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatAllText);
						break;
					case ALL_TRACKS:
						String repeatOffText = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, repeatOffText);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS:
				// The settings screen does not report a result code for this, so canWriteSettings
				// is checked again. If it is now granted and the pair is still set, the
				// storage-permission step follows, and otherwise the request is dropped.
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					{
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION:
				// Codes 1, 2 and 3 become ringtone types 1, 2 and 4 when granted. A denial or an
				// empty result does nothing.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromTrack(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromTrack(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromTrack(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared after any result, including codes passed to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// On connect the service is taken from the binder's reference. It switches to the
			// shared cache file and prefetches this list's own cache file.
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.prefetchCache("Radio257295_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheLoader = null;
		}
	}; // END ServiceConnection

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentname, IBinder binder)
		{
			ServiceBinder servicebinder = (ServiceBinder) binder;
			audioService = (AudioService)servicebinder.serviceRef.get();
			audioBound = true;
			// The controls are refreshed first, and a pause already in progress on this list
			// resumes the blinking.
			refreshPlaybackUi();
			if ((audioService != null) && isPlayingThisList() && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null))
			{
				blinker.start();
			}
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					// A service without a list, or with an empty one, takes this list. If it
					// already holds the same list, the activity adopts the service's instance, so
					// both share one index and state.
					if ((audioPlaylist == null) || (audioPlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else if (playlist.isSameAs(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
					boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
					// The autoplay rule repeats the one in refreshTrackList, for the case where
					// the list was ready before the service connected. Both flags are cleared
					// here, so the autoplay runs at most once.
					if (autoPlayTrack >= 0)
					{
						if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
						{
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					}
					else if (autoPlayOnStart)
					{
						if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
						{
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentname)
		{
			audioBound = false;
		}
	};

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The menu group id selects the action, and the item id carries the row position, which
		// onContextItemSelected reads back. The ringtone entry also needs a phone radio.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The item id is the row position. An id of -1 goes straight to super.
		if (id != -1)
		{
			boolean handled = false;
			Intent service;
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case 1:
					// Ringtone, notification and alarm all need the write-settings grant first. If
					// it is missing, the settings screen is opened and the storage-permission step
					// follows in onActivityResult.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(1, id);
						}
						else
						{
							requestWriteSettings(1, id);
						}
					}
					handled = true;
					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, id);
						}
						else
						{
							requestWriteSettings(2, id);
						}
					}
					handled = true;
					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, id);
						}
						else
						{
							requestWriteSettings(3, id);
						}
					}
					handled = true;
					break;
				case 4:
					if (shareMenuEnabled)
					{
						String errorMessage = null;
						Intent share = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								String listeningText = buildListeningText(audioItem);
								if (listeningText.length() == 0)
								{
									listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, listeningText);
							}
							else
							{
								errorMessage = getString(R.string.error_could_not_get_selected_item);
							}
						}
						else
						{
							errorMessage = getString(R.string.error_no_playlist);
						}
						if (share != null)
						{
							startActivity(share);
						}
						else
						{
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
					}
					handled = true;
					break;
				case 6:
					handled = true;
					if (playlist != null)
					{
						AudioItem info = playlist.getItem(id);
						if (info != null)
						{
							// The item is stored as pending and the progress dialog is shown.
							// onPrepareDialog picks the fetch method from the item's type.
							info.type.isLiveStream();
							pendingInfoItem = info;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;
				case 11:
					handled = true;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// The download is queued with a PendingIntent that plays this track
							// once it finishes. That intent carries the playlist id, the manager
							// prefix and a second PendingIntent to reload the stored list. Without
							// a bound cache service the same request goes out as a started intent.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257295_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
							}
							Intent loadIntent = Radio257295_PlaylistManager.createLoadIntent(this, "Radio257295_playlist.json");
							playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
								}
								else
								{
									Intent download = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
									download.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
									download.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(download);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					handled = true;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri);
							}
							else
							{
								service = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
								service.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
								startService(service);
							}
						}
					}
					break;
				case 13:
					handled = true;
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 16:
					handled = true;
					if (audioService != null)
					{
						boolean currentItem = false;
						if (playlist != null)
						{
							// Pause and stop are sent only when this row is the current track of
							// the list the service plays.
							currentItem = playlist.isSameAs(audioService.getPlaylist()) ? playlist.isCurrentIndex(id) : false;
						}
						if (currentItem)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(service);
						}
					}
					break;
				case 17:
					handled = true;
					if (audioService != null)
					{
						boolean currentItem = false;
						if (playlist != null)
						{
							currentItem = playlist.isSameAs(audioService.getPlaylist()) ? playlist.isCurrentIndex(id) : false;
						}
						if (currentItem)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(service);
						}
					}
					break;
				case 18:
					handled = true;
					if ((audioService != null) && (playlist != null))
					{
						boolean currentItem = false;
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							currentItem = playlist.isCurrentIndex(id);
						}
						boolean removed = false;
						// Resetting the current track also resets the service's position. Any
						// other track only has its stored progress set to 0, which needs the cache
						// service.
						if (currentItem)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(id), 0);
							}
							removed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(id), 0);
							removed = true;
						}
						if (removed)
						{
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					handled = true;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCache(audioItem.uri);
							}
							else
							{
								service = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
								startService(service);
							}
						}
					}
					break;
				default:
					break;
			}
			// Groups not handled above go to super. Every handled group returns true.
			if (!handled)
			{
				return super.onContextItemSelected(item);
			}
		}
		else if (super.onContextItemSelected(item) == true)
		{
			return true;
		}
		else
		{
			return false;
		}
		return true;
	}
}
