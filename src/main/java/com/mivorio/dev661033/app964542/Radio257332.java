/*
 * Shows a playlist of radio tracks, drives playback through a bound AudioService, and keeps the
 * list in step with Radio257332_PlaylistManager, which loads, expands and saves the playlist and
 * replies with local broadcasts. onCreate either builds the playlist straight from resource arrays
 * or asks the manager to load it. onStart binds the service and registers the receivers, and
 * onStop undoes both and saves. Whichever of "playlist ready" and "service connected" happens
 * second hands the playlist to the service and runs any pending autoplay. Row context menus lead
 * to sharing, track-info dialogs filled by background lookups, cache actions, and setting a track
 * as a system sound behind permission prompts.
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
 * The three listener interfaces route button taps, row taps and row context menus back to this
 * activity, so the adapter created in refreshList gets this object three times.
 */
public class Radio257332 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Lower-cases the type label and appends "_event", so the value is always "radio_event";
	 * callers use only the return value.
	 */
	private static String analyticsEventName() { return ("Radio".toLowerCase() + "_event"); }

	private static boolean defaultFlag = true;
	@Override protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override protected String getActivityTitleForAnalytics() { return getString(com.mivorio.dev661033.app964542.R.string.Radio257332_activity_title); }
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable passes it the
	 * label "material".
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	@Override protected boolean isDetailActivity() { return false; }
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected boolean isParentReachable() { return parentHelper.isReachable(this, "material"); }
	/**
	 * Parent activity class names come from a string array resource rather than from code.
	 */
	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(com.mivorio.dev661033.app964542.R.array.activity_000_classes); }

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_STREAM_AND_CACHE = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	/**
	 * onCreateItemContextMenu adds entries only for the track info, ringtone, notification, alarm
	 * and share groups; onContextItemSelected matches every group listed here.
	 */
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_FROM_CONTEXT = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_STOP_AND_CLEAR = 18;
	private static final int MENU_GROUP_DELETE = 19;

	// Permission request codes for setting a track as a sound
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * The same values serve three roles: the request code passed to requestPermissions, the value
	 * kept in pendingPermissionRequest, and the case labels in onRequestPermissionsResult.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	// Sound types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * These differ from the REQUEST_SET_* codes (alarm is 4 here but 3 there), so setTrackAsSound
	 * and onRequestPermissionsResult must map one set to the other before calling sendTrackAs.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Written into audioService.playerType each time the playlist is handed to the service, and
	 * sent as the PLAYER_TYPE extra when binding or playing.
	 */
	private static final int AUDIO_PLAYER_TYPE = 3;
	/**
	 * 86,400,000 ms is 24 hours; loadPlaylist receives this as the maximum age, or 0 when onCreate
	 * is restoring a track-info dialog.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Stays -1 until onCreate looks it up; the share actions pass it to AppInfo.getAppName for the
	 * fallback text.
	 */
	int appNameRes = -1;

	private TextView trackTitleView;
	/**
	 * Mirrors whatever setTrackTitle last set, even when the view is missing. It is saved in
	 * instance state and compared with the no_track string to decide whether a stopped player
	 * blanks the title.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	/**
	 * Both are -1 when no sound request is waiting. pendingPermissionRequest holds a REQUEST_SET_*
	 * code and pendingTrackIndex the playlist index. Both survive only until the permission
	 * or settings result arrives.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; each use in this
	 * class checks it for null first.
	 */
	private AudioService audioService;

	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	private ImageButton stopButton;

	/**
	 * serviceBound becomes true only on connection. serviceBindRequested stops onStart or
	 * playTrack from calling bindService again while a bind is pending. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private AudioCacheService audioCacheService;
	/**
	 * While audioCacheService is null, the cache context-menu actions fall back to starting
	 * AudioCacheService with intents instead of calling it directly.
	 */
	private boolean cacheServiceBound;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop; the task reads the activity's fields, so it must not
	 * outlive the visible phase.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Non-null only while the inflated menu keeps the refresh item. startRefreshProgress needs it
	 * to show the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressWanted;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch not opened from a notification; it means "play the first track
	 * once both playlist and service are ready".
	 */
	private boolean autoPlayPending;
	/**
	 * An explicit track from the AutoPlayTrack extra. It takes priority over autoPlayPending and
	 * is reset to -1 by whichever of onServiceConnected or refreshList consumes it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * One Toast is reused, so a new message replaces the text of the one already showing instead
	 * of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Starting values only; applyToolbarColors replaces both during onCreate.
	 */
	private int textColor = android.graphics.Color.WHITE ^ 0x20000000;
	private int iconColor = android.graphics.Color.WHITE ^ 0x20000000;

	private LocalBroadcastManager broadcastManager;
	private CacheLoader cacheHelper;

	/**
	 * These flags gate both adding the context-menu entries and acting on them. With these values
	 * only the share entry appears.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareOnToolbar = true;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;

	/**
	 * Handles the playback service binding. When the service already holds a non-empty playlist
	 * that isSameAs ours, the activity adopts the service's instance, so the list shows the
	 * service's live index and state. When the service holds nothing or an empty list, it receives
	 * ours. A different non-empty playlist in the service is left alone.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is cast to ServiceBinder, so this connection expects only services that
			// return one. The null checks below cover an empty reference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();
			// Reconnecting to a service paused on this playlist restarts the blinking time display
			// that marks the paused state.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (progressBlinker != null)
					progressBlinker.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					if (playlist.isSameAs(currentPlaylist))
					{
						// The adapter is switched to the same object, so rows and service share
						// one playlist whose index the service moves.
						playlist = currentPlaylist;
						audioService.playerType = AUDIO_PLAYER_TYPE;
						// Autoplay is turned off on the service because this activity decides when
						// to start through autoPlayTrack and autoPlayPending.
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
				}
				// The autoplay runs only if the service is stopped, or is paused on a different
				// playlist. For example, with autoPlayTrack 2 and the service paused on this same
				// list, bindAutoPlay is true and nothing plays, but both flags are still cleared
				// so the request never fires later.
				if (autoPlayTrack >= 0)
				{
					boolean bindAutoPlay = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !bindAutoPlay))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					boolean bindAutoPlay = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !bindAutoPlay))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * The shared cache file is switched in before this screen's own cache file is prefetched, and
	 * the order of the two calls matters.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.prefetchCache("Radio257332_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Each tick flips the time label between visible and invisible. It runs while playback of this
	 * playlist is paused; every stop call is followed by forcing the label visible again.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first tick hides the label.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Redraws the playback position once and reposts itself 1000 ms later only while the service
	 * reports playing, so pausing or stopping ends the loop. A position of -1 means none and shows
	 * "0:00". With no seek bar, the label carries the repost.
	 */
	private Runnable progressTicker = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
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
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
				else
				{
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
						timeCurrentView.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

	/**
	 * Scroll offset of the track-info dialog; onSaveInstanceState captures it and onPrepareDialog
	 * scrolls back to it after recreation.
	 */
	int trackInfoScrollY;

	/**
	 * The track-info fields are saved in onSaveInstanceState and read back in onCreate, because
	 * the Activity re-shows managed dialogs after recreation and onPrepareDialog fills them from
	 * these fields.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the uri of the last live stream whose lookup came back null or empty. isNewHtml
	 * compares against it, so that stream gets an empty info dialog instead of a fresh lookup.
	 * Declared volatile so a write from another thread is seen.
	 */
	volatile String lastBadHtml;

	/**
	 * The item whose info is being fetched. It is set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), read by onPrepareDialog, and saved as a Parcelable so
	 * a recreated activity can run the lookup again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Kept so the progress dialog's cancel handler and onDestroy can cancel the running lookup.
	 */
	TrackInfoTask currentTrackInfoTask;

	/**
	 * Completion path for stream lookups and failed asset lookups. The state is reset at once, but
	 * the dialog work is posted to the handler so it runs on the main thread, where dialogs and
	 * views may be touched.
	 */
	private void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo)
	{
		currentTrackInfoTask = null;
		pendingTrackItem = null;
		final AudioItem item = trackItem;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						// This is a reference comparison, so only the object StreamInfo.empty()
						// returns and null take the plain-title path.
						if (streamInfo == null || streamInfo == StreamInfo.empty())
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						else
						{
							String lineSeparator = System.getProperty("line.separator");
							// For example, item title "Radio One" with song "Track A" gives "Radio
							// One", two line separators, then "Track A"; an empty song title
							// leaves just "Radio One".
							trackInfoTitle = streamInfo.getSongTitle().length() > 0? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
							StringBuilder builder = new StringBuilder();
							// Lines appear in a fixed order (status, current and unique listeners,
							// peak, maximum, bitrate), each followed by a separator except the
							// last. A status of 0 reads as offline and any other value as online.
							builder.append(getString(streamInfo.status != 0? com.mivorio.dev661033.app964542.R.string.metadata_status_online : com.mivorio.dev661033.app964542.R.string.metadata_status_offline)).append(lineSeparator)
									.append(getString(com.mivorio.dev661033.app964542.R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(lineSeparator)
									.append(getString(com.mivorio.dev661033.app964542.R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(lineSeparator)
									.append(getString(com.mivorio.dev661033.app964542.R.string.metadata_max_listeners, streamInfo.maxListeners)).append(lineSeparator)
									.append(getString(com.mivorio.dev661033.app964542.R.string.metadata_bitrate, streamInfo.bitrate));
							trackInfoShoutcast = builder.toString();
						}
						// Streams have no artist, album or year, so these are blanked and
						// onPrepareDialog hides those rows. The scroll resets to the top for the
						// new content.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;

						// On first use showDialog calls onCreateDialog, which inflates
						// trackInfoView; onPrepareDialog then copies the fields above into it.
						showDialog(DIALOG_SHOW_TRACK_INFO);
						isNewHtml(item.uri);
					}
				});
		}
	}

	/**
	 * Builds share text. For example, title "Song", album empty, artist "Ann", year "1999" gives
	 * "Song (Ann, 1999)". A shareable uri is appended after a space. With no title the uri alone
	 * is used. The result is always wrapped in the listening_to string, even when the inner text
	 * is empty.
	 */
	private String describeTrack(AudioItem item)
	{
		String metadata = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					// Commas go only between parts that exist, and the album comes before the
					// artist, which comes before the year.
					StringBuilder builder = new StringBuilder(itemTitle + " (");
					if (hasAlbum)
					{
						builder.append(album);
						if (hasArtist)
							builder.append(", ").append(artist);
						if (hasYear)
							builder.append(", ").append(year);
					}
					else if (hasArtist)
					{
						builder.append(artist);
						if (hasYear)
							builder.append(", ").append(year);
					}
					else if (hasYear)
						builder.append(year);
					builder.append(")");
					itemTitle = builder.toString();
				}
				if (item.hasShareableUri())
				{
					if (itemTitle.length() > 0)
						itemTitle += " ";
					itemTitle += item.uri;
				}
				metadata = itemTitle;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					metadata = item.uri;
				}
			}
		}
		return getString(com.mivorio.dev661033.app964542.R.string.listening_to, metadata);
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays. The template
	 * (store path, modes, id) is put in the manager's shared slot before the service starts. The
	 * reply arrives as PLAYLIST_EXPANDED or ERROR, and both end the refresh progress shown here.
	 */
	private void expandPlaylist()
	{
		// The store path and the class-name id match those used when onCreate builds the list
		// directly, so both results compare as the same playlist.
		final String storeName = "Radio257332/radio_playlist_964542_661033_257332";
		final Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
		final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

		final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257332.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257332_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = storeName;
		expander.expandMode = expandMode;
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = repeatMode;
		expander.id = getClass().getName();
		Radio257332_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev661033.app964542.R.array.Radio257332_track_files);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev661033.app964542.R.array.Radio257332_track_titles);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev661033.app964542.R.array.Radio257332_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev661033.app964542.R.array.Radio257332_track_types);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257332_playlist.json");
		// The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED
		// handler, unlike the loaded one, does not call savePlaylist.
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * When the menu has not been created yet, progressWanted stays true and onCreateOptionsMenu
	 * calls this again once refreshMenuItem exists.
	 */
	private void startRefreshProgress()
	{
		progressWanted = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWanted = false;
		}
	}

	/**
	 * Clears progressWanted even without a menu item, so a later menu creation does not bring the
	 * spinner back.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWanted = false;
	}

	/**
	 * The playlist goes into the manager's shared slot before the SAVE request; the PLAYLIST_SAVED
	 * reply is ignored.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257332.PlaylistManager.action.SAVE", null, this, Radio257332_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257332_playlist.json");
		Radio257332_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A PLAYLIST_NOT_LOADED reply makes the receiver call expandPlaylist, so a failed load turns
	 * into a rebuild.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257332.PlaylistManager.action.LOAD", null, this, Radio257332_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257332_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Handles the manager's replies while the activity is started; it is registered in onStart and
	 * unregistered in onStop. Loaded and expanded lists replace the field, take OFF repeat and the
	 * stored shuffle mode, go to the service and redraw the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			final String PREFIX = "com.mivorio.dev661033.app964542.Radio257332.PlaylistManager.broadcast.";
			if ((PREFIX + "PLAYLIST_LOADED").equals(action))
			{
				// Computed before the field is replaced below, so it compares the service's list
				// with the previous playlist: true when the service has none or is on this same
				// list.
				boolean bindAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentPlaylist = Radio257332_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyPlaylist needs the field already replaced, because it tests the
					// service's list against the playlist field.
					applyPlaylist(playlist);
					refreshList();
					// A loaded list is saved right back with the repeat and shuffle modes just
					// applied.
					savePlaylist();
					if (bindAutoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			}
			else if ((PREFIX + "PLAYLIST_NOT_LOADED").equals(action))
			{
				expandPlaylist();
			}
			else if ((PREFIX + "PLAYLIST_EXPANDED").equals(action))
			{
				boolean bindAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentPlaylist = Radio257332_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					if (bindAutoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
				}
				stopRefreshProgress();
			}
			else if ((PREFIX + "PLAYLIST_SAVED").equals(action))
			{
			}
			else if ((PREFIX + "ERROR").equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					// Only expansion errors end the refresh progress; load and save errors change
					// nothing on screen.
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the audio service without losing the track it
	 * is on. If the service holds a different playlist (not isSameAs), it returns and leaves
	 * that playback untouched. Null service or null playlist also does nothing.
	 */
	private void applyPlaylist(Playlist loadedPlaylist)
	{
		if (audioService == null || loadedPlaylist == null)
			return;
		final Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null)
		{
			final Playlist newPlaylist = loadedPlaylist;
			Playlist.ensureInitialized();
			// Both callers have already set the playlist field to loadedPlaylist. When the
			// service's list does not match it but isSameAs it, the current track is carried over
			// by index, then by item, then by uri.
			if (!oldPlaylist.matches(playlist))
			{
				if (!oldPlaylist.isSameAs(newPlaylist))
					return;
				int oldTrackIndex = oldPlaylist.getCurrentIndex();
				// For example, the service plays an item at old index 4 that sits at index 1 in
				// the reloaded list. If index 4 no longer holds that item, indexOf finds 1 and the
				// new list is set to index 1.
				if (oldTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem()))
				{
					AudioItem oldTrackItem = audioService.getCurrentItem();
					if (oldTrackItem != null)
					{
						oldTrackIndex = newPlaylist.indexOf(oldTrackItem);
						if (oldTrackIndex == -1)
						{
							oldTrackIndex = newPlaylist.indexOfUri(oldTrackItem.uri);
						}
					}
					else
					{
						oldTrackIndex = -1;
					}
				}
				// An index of -1 or one out of range leaves the new list's own current index in
				// place.
				if (newPlaylist.isValidIndex(oldTrackIndex))
				{
					newPlaylist.setCurrentIndex(oldTrackIndex);
				}
			}
			// The service's playback state is copied so savePosition and the rows reflect what the
			// service is doing.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.playerType = AUDIO_PLAYER_TYPE;
	}

	/**
	 * Reacts to playback broadcasts only while the service holds this playlist; broadcasts about
	 * any other list return at once.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			final String PREFIX = "com.mivorio.dev661033.app964542.broadcast.";
			boolean playingThis = isPlayingThisPlaylist();
			if (!playingThis)
				return;

			if ((PREFIX + "STATE_CHANGED").equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState; valueOf throws on null
				// or an unknown name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				case Stopped:
					// The seek bar is looked up again here because onStop clears the cached
					// reference.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(com.mivorio.dev661033.app964542.R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updateControls(false);
					if (progressBlinker != null && timeCurrentView != null)
					{
						progressBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// A stopped player blanks the title, unless the title already shows the
					// no_track text.
					if (statusText != null && !statusText.equals(getString(com.mivorio.dev661033.app964542.R.string.no_track)))
						setTrackTitle("");
					break;

				case Paused:
					updateControls(false);
					if (progressBlinker != null)
					{
						progressBlinker.start();
					}
					break;

				// syncPlaybackUi re-reads the position and starts the one-second ticker, because
				// the ticker stops itself whenever playback is not running.
				case Playing:
					syncPlaybackUi();
					updateControls(true);
					if (progressBlinker != null && timeCurrentView != null)
					{
						progressBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				case Preparing:
					if (audioService != null)
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					// The pause button is shown while preparing, so the user can pause before
					// audio starts.
					updateControls(true);
					if (progressBlinker != null && timeCurrentView != null)
					{
						progressBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;

				default:
					break;
				}
				// Every state change redraws all rows so each row's playing, paused or stopped
				// indicator follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ((PREFIX + "POSITION_CHANGED").equals(action))
			{
				if (seekBar != null)
				{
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
			else if ((PREFIX + "NOW_PLAYING_TEXT_CHANGED").equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, non-empty text is
				// blanked unless the title currently reads no_track; for example, a stopped player
				// showing "Song" changes to "".
				if (text == null || text.length() == 0)
				{
					text = getString(com.mivorio.dev661033.app964542.R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(com.mivorio.dev661033.app964542.R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ((PREFIX + "TRACK_CHANGED").equals(action))
			{
			}
			else if ((PREFIX + "ERROR").equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			final String PREFIX = "com.mivorio.dev661033.app964542.SetRingtoneService.";
			// Neither result needs handling here.
			if ((PREFIX + "RINGTONE_SET").equals(action))
			{
			}
			else if ((PREFIX + "ERROR").equals(action))
			{
			}
		}
	}

	/**
	 * Sets the mode on both the activity's and the service's playlist objects, which may be the
	 * same object. It then stores the mode's name where getPlaylistMode reads it back, and shows a
	 * toast only when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist currentPlaylist = audioService != null? audioService.getPlaylist() : null;
		if (currentPlaylist != null)
			currentPlaylist.shuffleMode = mode;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so getPlaylistMode sees the new value on the next
				// call.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Goes through audioService.setRepeatMode rather than the playlist field. The PLAYLIST_LOADED
	 * and PLAYLIST_EXPANDED handlers set repeatMode back to OFF on each new list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Stores the first fully visible row (0 when none is) under listIndex in the activity's own
	 * preferences, so refreshList can scroll back to it. It also stores the playlist's state name
	 * and current index. Nothing is stored while layoutManager is null.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem == -1)
				topItem = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topItem);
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
	 * Central test used by the receivers and controls: true only when the service's playlist
	 * isSameAs the activity's.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * This preference file name is shared by name, so other screens opening the same file read the
	 * same shuffle and repeat settings.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
	}
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Resolution order: the stored preference, then the activity's playlist, then the service, and
	 * SEQUENTIAL when none gives a value. A stored name that is not a ShuffleMode makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		final SharedPreferences prefs = getPrefs();
		String stored = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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
		}
		return mode != null ? mode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Creates the adapter on first call and swaps its playlist afterwards, then restores the saved
	 * scroll row. When the service is already bound, it also runs any pending autoplay using the
	 * same rule as onServiceConnected, so whichever of the two events comes second starts
	 * playback.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev661033.app964542.R.layout.audio_list_row_radio257332);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean bindAutoPlay = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !bindAutoPlay))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean bindAutoPlay = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !bindAutoPlay))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Does nothing unless the service is on this playlist. A null trackTitleView serves as the cue
	 * to rewrite the title: playTrack and onStop clear it, and setTrackTitle finds the view again.
	 */
	private void syncPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String positionText = "0:00";
				if (position != -1)
				{
					positionText = TimeFormatter.format(position);
				}
				setTimeText(positionText);
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						// The ticker is started only while playing. Paused or stopped playback
						// shows a fixed time.
						timeCurrentView.postDelayed(progressTicker, 1000);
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

	/**
	 * The pause button is shown only when the flag is true and the service is on this playlist;
	 * otherwise the play button shows, and exactly one of the two is visible.
	 */
	private void updateControls(boolean playing)
	{
		boolean aPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(com.mivorio.dev661033.app964542.R.id.play);
		if (playButton != null)
		{
			if (!aPlaying)
			{
				playButton.setVisibility(View.VISIBLE);
			}
			else
			{
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.mivorio.dev661033.app964542.R.id.pause);
		if (pauseButton != null)
		{
			if (!aPlaying)
			{
				pauseButton.setVisibility(View.GONE);
			}
			else
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The playlist index is moved first, so the list highlights the row even when no item or
	 * service is available. Then the whole playlist goes to the service with a play request for
	 * that index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// When the service is not bound yet, the play intent is also used to bind.
			// onServiceConnected will then sync the controls.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				syncPlaybackUi();
		}
	}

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
	 * statusText is updated even when the view cannot be found, so saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(com.mivorio.dev661033.app964542.R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(com.mivorio.dev661033.app964542.R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * WHITE means "use the toolbar theme": the text colour becomes that theme's primary colour, or
	 * keeps its old value when no theme attribute exists. The icon colour is the theme accent with
	 * the text colour as fallback. SRC_IN tints the play, pause and stop icons while keeping their
	 * shapes.
	 */
	private void applyToolbarColors(int c)
	{
		if (c == android.graphics.Color.WHITE)
		{
			int toolbarTheme = ThemeUtils.getThemeAttribute(this, com.mivorio.dev661033.app964542.R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context themed = ThemeUtils.loadTheme(this, toolbarTheme);
				textColor = ThemeUtils.getPrimaryColor(themed);
			}
		}
		else
			textColor = c;
		iconColor = textColor;
		int toolbarTheme = ThemeUtils.getThemeAttribute(this, com.mivorio.dev661033.app964542.R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			iconColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, toolbarTheme), textColor);
		}
		ImageView imageView = (ImageView) findViewById(com.mivorio.dev661033.app964542.R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.mivorio.dev661033.app964542.R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(com.mivorio.dev661033.app964542.R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(com.mivorio.dev661033.app964542.R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(textColor);
		}
		imageView = (ImageView) findViewById(com.mivorio.dev661033.app964542.R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by `which`. The cancel listener
	 * covers back presses and outside taps, which fire neither button.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so older devices always
	 * pass.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only a manager reporting
	 * PHONE_TYPE_NONE makes it false. That hides the ringtone entry and refuses ringtone requests
	 * on devices without a phone.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = tm == null? TelephonyManager.PHONE_TYPE_NONE : tm.getPhoneType();
		if (tm != null && phoneType == TelephonyManager.PHONE_TYPE_NONE)
			hasTelephony = false;

		return hasTelephony;
	}

	/**
	 * Records the pending sound request, then explains why the write-settings grant is needed. OK
	 * opens the system screen with request code 50, which onActivityResult matches. Cancel or back
	 * clears the pending pair.
	 */
	private void requestWriteSettingsThen(int requestCode, final int index)
	{
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = index;
		showChoiceDialog(getString(com.mivorio.dev661033.app964542.R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI names this app, so the system screen opens on this app's own
					// toggle.
					intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Checks the storage grant before sending. If it is missing, it either shows a rationale
	 * dialog or asks directly, using the REQUEST_SET_* code as the request code. It returns with
	 * the pending pair still set for onRequestPermissionsResult. When granted, it maps the code
	 * (for example REQUEST_SET_ALARM 3 to RINGTONE_TYPE_ALARM 4), sends, and clears the pair.
	 */
	private void setTrackAsSound(int type, int index)
	{
		pendingPermissionRequest = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showChoiceDialog(getString(com.mivorio.dev661033.app964542.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// pendingPermissionRequest is read when OK is tapped, which is the
							// same type stored at the top of this method.
							ActivityCompat.requestPermissions(Radio257332.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
							break;

						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			return;
		}
		switch (type)
		{
		case REQUEST_SET_RINGTONE:
			sendTrackAs(index, RINGTONE_TYPE_RINGTONE);
			break;

		case REQUEST_SET_NOTIFICATION:
			sendTrackAs(index, RINGTONE_TYPE_NOTIFICATION);
			break;

		case REQUEST_SET_ALARM:
			sendTrackAs(index, RINGTONE_TYPE_ALARM);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Each refusal shows a long toast and sends nothing: storage not mounted, no playlist, invalid
	 * index, live stream, or a ringtone on a device without telephony. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the sound type, and its
	 * outcome comes back to SetRingtoneReceiver.
	 */
	private void sendTrackAs(int index, int type)
	{
		final String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState))
		{
			String message = getString(com.mivorio.dev661033.app964542.R.string.unable_to_set_no_external_storage, soundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem sourceItem = null;
			if (playlist.isValidIndex(index))
				sourceItem = playlist.getItem(index);
			if (sourceItem != null)
			{
				if (sourceItem.type.isLiveStream())
				{
					String message = getString(com.mivorio.dev661033.app964542.R.string.unable_to_set_live_stream, soundTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE)
				{
					String message = getString(com.mivorio.dev661033.app964542.R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", sourceItem);
					intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Code 50 comes back from the write-settings screen. The grant is checked again with
	 * canWriteSettings instead of using resultCode, and the request resumes only if both pending
	 * values survived.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
			if(canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					setTrackAsSound(pendingPermissionRequest, pendingTrackIndex);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses the index saved in pendingTrackIndex, because the permission callback carries no track.
	 * An empty grantResults array counts as a denial. The pending pair is cleared after every
	 * result, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				sendTrackAs(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
			break;

		case REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				sendTrackAs(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
			break;

		case REQUEST_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				sendTrackAs(pendingTrackIndex, RINGTONE_TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Callers pass only the three RINGTONE_TYPE_* constants. Any other value throws.
	 */
	private String soundTypeName(int type)
	{
		int resId;
		switch (type)
		{
		case RINGTONE_TYPE_RINGTONE:
			resId = com.mivorio.dev661033.app964542.R.string.ringtone;
			break;

		case RINGTONE_TYPE_NOTIFICATION:
			resId = com.mivorio.dev661033.app964542.R.string.notification_sound;
			break;

		case RINGTONE_TYPE_ALARM:
			resId = com.mivorio.dev661033.app964542.R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private int screenRotation = -1;

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, the
	 * recycler and layout manager exist before refreshList, and saved state is read before
	 * choosing the load's maximum age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.mivorio.dev661033.app964542.R.string.Radio257332_activity_title);
		ViewStub stub = (ViewStub) findViewById(com.mivorio.dev661033.app964542.R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(com.mivorio.dev661033.app964542.R.layout.radio_controls);
			// NO_ID keeps whatever id the inflated layout's root declares instead of assigning a
			// new one.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		playButton = (ImageButton) findViewById(com.mivorio.dev661033.app964542.R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(com.mivorio.dev661033.app964542.R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(com.mivorio.dev661033.app964542.R.id.stop);
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(com.mivorio.dev661033.app964542.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 acts as "not set yet" here, so the app name resource is read only once.
		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameRes(this);

		// Using savedInstanceState values
		boolean getTrackInfoJustOnce = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			getTrackInfoJustOnce = pendingTrackItem != null;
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

			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean suppressAutoPlay = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Autoplay is read from the launch intent only on a fresh start, so rotation never
			// restarts playback. A notification launch cancels autoPlayPending, but an explicit
			// AutoPlayTrack extra still plays.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			suppressAutoPlay = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !suppressAutoPlay;

		// When the manager is idle, an expandable list is loaded: within 24 hours normally, or
		// with age 0 while a track-info dialog is showing or pending. A non-expandable list is
		// built directly. When the manager is busy, no new request is made and its reply arrives
		// through the receiver registered in onStart.
		if (!Radio257332_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev661033.app964542.R.array.Radio257332_track_types, com.mivorio.dev661033.app964542.R.array.Radio257332_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !getTrackInfoJustOnce? PLAYLIST_MAX_AGE_MILLIS : 0);
			}
			else
			{
				// A playlist that is not expandable is built straight from the resource arrays.
				// The storage key must match the one used in expandPlaylist so isSameAs
				// treats both as the same list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio257332/radio_playlist_964542_661033_257332";
				Playlist.PlaylistExpander tracks = expander.withResources(this, com.mivorio.dev661033.app964542.R.array.Radio257332_track_files, com.mivorio.dev661033.app964542.R.array.Radio257332_track_titles, com.mivorio.dev661033.app964542.R.array.Radio257332_track_descriptions, com.mivorio.dev661033.app964542.R.array.Radio257332_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev661033.app964542.R.array.Radio257332_track_types, com.mivorio.dev661033.app964542.R.array.Radio257332_track_files);
				// Only a fresh start recomputes these; a recreated activity keeps the values
				// restored from saved state above.
				refreshNeeded = playlistExpandable;
			}
			if (Radio257332_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev661033.app964542.R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			screenRotation = display.getRotation();

		// Starts from theme colours; onToolbarSwatchReady later applies the swatch colours.
		applyToolbarColors(android.graphics.Color.WHITE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saving the item lets onCreate detect an interrupted lookup and load the playlist with
		// age 0.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only when it is showing; otherwise no
		// offset is written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause so refreshList can restore it after a reload
		// or a restart.
		savePosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; the next onPause
		// clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable lists, the manager's stored status decides what to do when coming back.
		// EXPANDED starts a new expansion, and the return skips the load. SAVED reloads with the
		// 24-hour limit. Any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio257332_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
		}
	}

	/**
	 * Binds to the service once, with the player type in the bind intent. It registers the three
	 * local receivers, each only when not already held, so a second onStart cannot register twice.
	 * syncPlaybackUi does nothing until the service connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			final String PREFIX = "com.mivorio.dev661033.app964542.broadcast.";
			IntentFilter filter = new IntentFilter(PREFIX + "STATE_CHANGED");
			filter.addAction(PREFIX + "NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(PREFIX + "POSITION_CHANGED");
			filter.addAction(PREFIX + "TRACK_CHANGED");
			filter.addAction(PREFIX + "ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// The receivers use LocalBroadcastManager, so only broadcasts sent in this process
			// reach them.
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257332.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257332.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev661033.app964542.Radio257332.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		syncPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, because an
		// expansion saves on its own.
		if (playlistExpandable && !Radio257332_PlaylistManager.isSavingOrExpanding(this))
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
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again and syncPlaybackUi
		// rewrites the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled so its callback does not post dialogs to a finished activity.
		if (currentTrackInfoTask != null)
		{
			currentTrackInfoTask.cancel(true);
			currentTrackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev661033.app964542.R.menu.radio_list_options_menu, menu);
		// The share action is pinned to the toolbar with its own icon. When shareOnToolbar is
		// false it is removed.
		if (shareOnToolbar)
		{
			MenuItem menuItem = menu.findItem(com.mivorio.dev661033.app964542.R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(com.mivorio.dev661033.app964542.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(com.mivorio.dev661033.app964542.R.id.share);
		}
		// The refresh item exists only for expandable playlists. A progress request made before
		// the menu existed is replayed once refreshMenuItem is set.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(com.mivorio.dev661033.app964542.R.id.refresh);
			if (progressWanted)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev661033.app964542.R.id.refresh);
		}

		// Finishes through the base class's three-argument overload, passing this screen's
		// inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev661033.app964542.R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean processed = false;
		switch (item.getItemId())
		{
		// Always answers with the no_current_track toast.
		case com.mivorio.dev661033.app964542.R.id.goto_current_track:
			Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;

		case com.mivorio.dev661033.app964542.R.id.share:
			// Share text prefers whatever the service is playing, even from another playlist, plus
			// a shareable uri. Next comes the playlist's current item through describeTrack. The
			// last fallback is "listening to" with the app name.
			String metadata = "";
			if (audioService != null && audioService.hasTrack())
			{
				String itemTitle = audioService.getNowPlayingText();
				if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(com.mivorio.dev661033.app964542.R.string.no_track)))
					metadata = getString(com.mivorio.dev661033.app964542.R.string.listening_to, itemTitle);
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null)
				{
					if (item2.hasShareableUri())
					{
						if (metadata.length() > 0)
							metadata += " ";
						metadata += item2.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				metadata = describeTrack(playlist.getCurrentItem());
			}
			if (metadata.length() == 0)
				metadata = getString(com.mivorio.dev661033.app964542.R.string.listening_to, AppInfo.getAppName(this, appNameRes));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, metadata);
			startActivity(sendIntent);
			processed = true;
			break;

		// The shuffle cases leave processed false, so the item also goes to the base class
		// handler.
		case com.mivorio.dev661033.app964542.R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case com.mivorio.dev661033.app964542.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case com.mivorio.dev661033.app964542.R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;

		case com.mivorio.dev661033.app964542.R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;

		case com.mivorio.dev661033.app964542.R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;

		case com.mivorio.dev661033.app964542.R.id.refresh:
			{
				// The visible row is saved before re-expanding, so refreshList can scroll back
				// once the new list arrives.
				savePosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				processed = true;
			}
			break;

		case com.mivorio.dev661033.app964542.R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			processed = true;
			break;
		}
		if (!processed)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}
		else
		{
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int vId = v.getId();
			if (vId == com.mivorio.dev661033.app964542.R.id.play)
			{
				// Play replaces whatever the service held with this playlist and starts its
				// current index, or index 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (vId == com.mivorio.dev661033.app964542.R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (vId == com.mivorio.dev661033.app964542.R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (vId == com.mivorio.dev661033.app964542.R.id.prev)
			{
				// Previous and next go to the service only when it is on this playlist. Otherwise
				// they just move the local index and redraw the rows, without starting playback.
				boolean playing = isPlayingThisPlaylist();
				if (playing)
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (vId == com.mivorio.dev661033.app964542.R.id.next)
			{
				boolean playing = isPlayingThisPlaylist();
				if (playing)
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (vId == com.mivorio.dev661033.app964542.R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, and
				// the toast confirms the new state.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev661033.app964542.R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev661033.app964542.R.string.audio_shuffle_is_off));
			}
			else if (vId == com.mivorio.dev661033.app964542.R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
				// or mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev661033.app964542.R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev661033.app964542.R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev661033.app964542.R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The item id carries the playlist index and the group carries the action.
				// onContextItemSelected decodes both from the MenuItem.
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(com.mivorio.dev661033.app964542.R.string.audio_context_menu_title);

			// The ringtone entry also needs telephony, matching the check in sendTrackAs.
			if (ringtoneAllowed && hasTelephony())
				menu.add(MENU_GROUP_RINGTONE, index, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(MENU_GROUP_NOTIFICATION, index, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(MENU_GROUP_ALARM, index, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(MENU_GROUP_SHARE, index, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The id is the row index stored by onCreateItemContextMenu. An id of -1 marks an item
		// from another menu and goes to the base class.
		final int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
		// For the sound groups, the storage and settings permission flows start only when the
		// matching flag allows them. A disabled group breaks to the final return true, so the item
		// still counts as handled.
		case MENU_GROUP_RINGTONE:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
					setTrackAsSound(REQUEST_SET_RINGTONE, index);
				else
					requestWriteSettingsThen(REQUEST_SET_RINGTONE, index);
				return true;
			}
			break;

		case MENU_GROUP_NOTIFICATION:
			if (notificationAllowed)
			{
				if (canWriteSettings())
					setTrackAsSound(REQUEST_SET_NOTIFICATION, index);
				else
					requestWriteSettingsThen(REQUEST_SET_NOTIFICATION, index);
				return true;
			}
			break;

		case MENU_GROUP_ALARM:
			if (alarmAllowed)
			{
				if (canWriteSettings())
					setTrackAsSound(REQUEST_SET_ALARM, index);
				else
					requestWriteSettingsThen(REQUEST_SET_ALARM, index);
				return true;
			}
			break;

		case MENU_GROUP_SHARE:
			if (shareAllowed)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem sourceItem = playlist.getItem(index);
					if (sourceItem != null)
					{
						String metadata = describeTrack(sourceItem);
						if (metadata.length() == 0)
							metadata = getString(com.mivorio.dev661033.app964542.R.string.listening_to, AppInfo.getAppName(this, appNameRes));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, metadata);
					}
					else
						Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
			break;

		// The lookup does not start here: the item is parked in pendingTrackItem, and
		// onPrepareDialog for the progress dialog starts the task.
		case MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						trackItem.type.isLiveStream();
						pendingTrackItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			return true;

		case MENU_GROUP_PLAY:
		case MENU_GROUP_PLAY_FROM_CONTEXT:
			playTrack(index);
			analyticsEventName();
			getActivityTitleForAnalytics();
			return true;

		case MENU_GROUP_PAUSE:
			if (audioService != null)
			{
				if (playlist != null)
				{
					// Pause and stop apply only when the row is the service's current track on
					// this same playlist; otherwise the item breaks and still counts as handled.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;

		case MENU_GROUP_STOP:
			if (audioService != null)
			{
				if (playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;

		// Resets the saved progress of the chosen track to 0 in the cache, and the service
		// position too when that track is current. The rows are redrawn only if something was
		// reset and an adapter exists.
		case MENU_GROUP_STOP_AND_CLEAR:
			if (audioService != null)
			{
				boolean refresh = false;
				if (playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);
						refresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						refresh = true;
					}
					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;

		// Queues a download whose completion plays the track through a PendingIntent. The intent
		// carries the index, player type, playlist id, the manager's action prefix, the title, and
		// a second PendingIntent that reloads the saved playlist file.
		case MENU_GROUP_STREAM_AND_CACHE:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						// A fresh request code per PendingIntent matters because PendingIntents
						// that differ only in extras are otherwise treated as the same one.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = trackItem.title;
						Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
						if (currentPlaylist != null)
							intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
						intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257332_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							intent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", trackTitle);
						final Intent loadIntent = Radio257332_PlaylistManager.createLoadIntent(this, "Radio257332_playlist.json");
						intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (autoPlayIntent == null)
						{
							Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound, the download is queued directly. Otherwise
						// an intent starts the cache service with the same uri and autoplay
						// intent.
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(trackItem.uri, false, true, autoPlayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			break;

		case MENU_GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(trackItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
			}
			break;

		case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; without it the item only counts as
				// handled.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						audioCacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
			}
			break;

		case MENU_GROUP_DELETE:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(trackItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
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
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * the service's playback state. The activity field must be set before execute. It returns
	 * whether any record changed, and onPostExecute then redraws the rows unless the task was
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio257332 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean refreshNeeded = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null)
			{
				final boolean keepCached = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.empty() instead of the service's item, and isPlayingThisPlaylist
					// is false for the status update below anyway.
					AudioItem nowPlayingItem = isPlayingThisPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean equalsNowPlaying = item.isSameAs(nowPlayingItem);
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record flagged as cached loses the flag when its file is gone.
								// When caching is disabled, file is null, so every cached flag is
								// cleared; for example, three cached items with caching off give
								// three setFlag(false) calls.
								if (cacheItem.cached)
								{
									File file = keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0? new File(activity.audioCacheService.getCachePath(cacheItem.fileName)) : null;
									if (file == null || !file.exists())
									{
										activity.audioCacheService.setFlag(uri, false);
										refreshNeeded = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									File file = keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0? new File(activity.audioCacheService.getCachePath(cacheItem.fileName)) : null;
									if (file != null && file.exists())
										activity.audioCacheService.setFlag(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									refreshNeeded = true;
								}
								// state comes from the record read before the updates above, so it
								// reflects the state at the start of this iteration.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A row left in PLAYING or STREAMING is set to STOPPED unless
									// it is the track the service is playing from this playlist.
									if (!isPlayingThisPlaylist || !equalsNowPlaying)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										refreshNeeded = true;
									}
								}
							}
							// The item now playing gets STREAMING, PLAYING or PAUSED from the
							// service, whether or not it was downloaded.
							if (isPlayingThisPlaylist && equalsNowPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming()? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									refreshNeeded = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									refreshNeeded = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									File file = keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0? new File(activity.audioCacheService.getCachePath(cacheItem.fileName)) : null;
									if (file == null || !file.exists())
									{
										activity.audioCacheService.setFlag(uri, false);
										refreshNeeded = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									File file = keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0? new File(activity.audioCacheService.getCachePath(cacheItem.fileName)) : null;
									if (file != null && file.exists())
										activity.audioCacheService.setFlag(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									refreshNeeded = true;
								}
							}
						}
					}
				}
			}
			// Boxed so the untyped AsyncTask can pass the result to onPostExecute, which unboxes
			// it.
			return new Boolean(refreshNeeded);
		}

		@Override
		protected void onPostExecute(Object o)
		{
			boolean refreshNeeded = ((Boolean) o).booleanValue();
			if (!isCancelled() && refreshNeeded)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A null uri is never new. Any uri different from the remembered failing one is new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A white swatch leaves the controls background as it was; the text colour is applied
		// either way, and white there means theme colours.
		if (color != android.graphics.Color.WHITE)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev661033.app964542.R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textColor);
	}

	private int toolbarColor;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		// Fills the info dialog from the trackInfo fields. The artist, album, year,
		// trackInfoShoutcast and description rows each hide their heading, line and text when the
		// field is empty. An empty title shows track_has_no_title.
		case DIALOG_SHOW_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				String text;
				textView = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.title_text);
				if (textView != null)
				{
					text = trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(com.mivorio.dev661033.app964542.R.string.track_has_no_title);
					textView.setText(text);
				}
				View heading = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.artist_heading);
				View line = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.album_heading);
				line = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.year_heading);
				line = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.shoutcast_heading);
				line = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.description_heading);
				line = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling before layout would clamp to the old height.
							scrollView.post(new Runnable()
									{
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;

		// Starts the lookup for pendingTrackItem. A live stream gets a StreamInfoTask unless its
		// uri is the remembered failing one, which gets empty info at once. An asset gets an
		// AssetMetadataTask, and any other item a RemoteMetadataTask. With no pending item, the
		// progress dialog is just removed.
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
				{
					if (isNewHtml(trackItem.uri))
					{
						pendingTrackItem = trackItem;
						TrackInfoTaskListener listener = new TrackInfoTaskListener()
							{
								public void onTrackInfo(StreamInfo streamInfo)
								{
									// Remember a stream whose status page could not be read.
									if (streamInfo == null || streamInfo == StreamInfo.empty())
										lastBadHtml = trackItem.uri;
									showTrackInfo(trackItem, streamInfo);
								}
							};
						StreamInfoTask task = new StreamInfoTask(listener);
						currentTrackInfoTask = task;
						task.execute(new String[] { trackItem.uri });
					}
					else
						showTrackInfo(trackItem, StreamInfo.empty());
				}
				else
				{
					pendingTrackItem = trackItem;
					TrackInfoCallback listener = new TrackInfoCallback()
						{
							public void onTrackInfo(final TrackInfo info)
							{
								currentTrackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
											{
												public void run()
												{
													// Removing the dialog rather than dismissing it
													// makes the next showDialog rebuild it, so
													// onPrepareDialog starts a fresh lookup.
													removeDialog(DIALOG_GETTING_TRACK_INFO);
													if (info != null)
													{
														trackInfoTitle = info.title;
														trackInfoAlbum = info.album;
														trackInfoArtist = info.artist;
														trackInfoYear = info.year;
													}
													else
													{
														trackInfoTitle = trackItem.title;
														trackInfoAlbum = "";
														trackInfoArtist = "";
														trackInfoYear = "";
													}
													trackInfoShoutcast = "";
													// The description always comes from the playlist
													// item, even when metadata was read.
													trackInfoDescription = trackItem.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(DIALOG_SHOW_TRACK_INFO);
												}
											});
								}
							}
						};
					if (trackItem.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						currentTrackInfoTask = task;

						try
						{
							String trackUri = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
							// null or empty folder uses "a.mp3" alone.
							String assetUri = folder != null && !"".equals(folder)? folder + "/" + trackUri : trackUri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetUri) });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the pending state is cleared and
							// the info dialog opens with empty stream info, so the progress dialog
							// does not stay up.
							e.printStackTrace();
							currentTrackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
										{
											public void run()
											{
												showTrackInfo(trackItem, StreamInfo.empty());
											}
										});
							}
						}
					}
					else
					{
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						currentTrackInfoTask = task;
						task.execute(new String[] { trackItem.uri });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// Removal is posted because this runs while the progress dialog is being
					// prepared.
					handler.post(new Runnable()
							{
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
	protected void setContentView()
	{
		// Called by the base class to supply this screen's layout, which must contain the ids
		// looked up in onCreate.
		setContentView(com.mivorio.dev661033.app964542.R.layout.audio_main);
	}

	/**
	 * These ids must stay distinct, since onCreateDialog and onPrepareDialog both switch on them.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_SHOW_TRACK_INFO = 2;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(com.mivorio.dev661033.app964542.R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and forgets the pending
				// item. With no task running, the cancel clears nothing here.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								if (currentTrackInfoTask != null)
								{
									currentTrackInfoTask.cancel(true);
									currentTrackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				return dialog;
			}

		case DIALOG_SHOW_TRACK_INFO:
			// A fresh info view is inflated for each dialog creation. trackInfoView always points
			// at the current one, which onPrepareDialog and onSaveInstanceState read.
			trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev661033.app964542.R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing the dialog by OK or cancel clears showingTrackInfo, so it is
						// neither saved nor reopened on recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
		}
		return super.onCreateDialog(id);
	}
}
