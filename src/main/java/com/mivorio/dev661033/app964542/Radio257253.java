/*
 * Runs a radio playlist screen: a RecyclerView of tracks, a bar of play, pause and stop controls,
 * and context-menu actions for each track, while actual playback is delegated to AudioService. In
 * onStart the activity binds to the service and registers receivers on LocalBroadcastManager;
 * onStop unbinds and unregisters them, so every service-driven UI update happens between those two
 * calls. The playlist is either built at once from resource arrays, or loaded and expanded by
 * Radio257253_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver turns
 * into a new playlist for both the adapter and the service. A one-time auto-play is decided by
 * whichever of updateAdapter and the service connection first sees both a playlist and a bound
 * service. Ringtone, notification and alarm actions pass through write-settings and storage
 * permission steps before SetRingtoneService is started, and track info is fetched by background
 * tasks between a wait dialog and a result dialog.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so all user input arrives in this class.
 */
public class Radio257253 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
	/**
	 * Display rotation read once in onCreate; it stays -1 when no default display is returned.
	 */
	int rotation = -1;
	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private Radio257253.CacheSyncTask cacheTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; it is set before the wait dialog (id 3) is shown, read
	 * in onPrepareDialog to start the fetch, and saved under "GettingTrackInfo" so a rotation can
	 * resume it.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Volatile because it may be compared from a background metadata callback; isNewUrl tests a
	 * stream URL against it and it is kept across recreation under "LastBad7Html".
	 */
	volatile String lastUrl;
	private boolean playlistExpandable;
	private boolean retainedInstance;
	/**
	 * True only on a fresh launch that did not come from a notification; the first auto-play
	 * decision clears it so playback is not restarted later.
	 */
	private boolean autoPlayPending;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu honours it once the item is inflated.
	 */
	private boolean startProgress;
	/**
	 * Decides whether the refresh menu item is kept; it is set only for expandable playlists and
	 * survives recreation.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader pendingTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Resource id of the app name, used in share texts when no track text is available; -1 until
	 * onCreate resolves it.
	 */
	int appNameRes = -1;
	private int toolbarColor;
	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on
	 * the permission flow; both go back to -1 when the flow ends or is refused.
	 */
	private int pendingType = -1;
	private int pendingItemId = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * ARGB colours; the default 0xdfffffff is white with alpha 0xdf, and it stays in use when the
	 * toolbar theme attribute cannot be resolved.
	 */
	private int textColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private String statusText;
	/**
	 * serviceBound is set once the connection callback runs; serviceBinding marks a bindService
	 * call still in flight, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareEnabled = true;
	private AudioService audioService;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means nothing to auto-play,
	 * and it is reset to -1 after the first attempt.
	 */
	private int autoPlayTrack = -1;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;

	// Toggles the elapsed time view while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each timer tick flips the elapsed-time view between visible and invisible, so while
			// paused the time blinks; nothing happens before the view has been looked up.
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * Handles the control bar and the shuffle and repeat indicators; play, pause and stop need a
	 * bound service and silently do nothing without one.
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
					// The playlist is handed to the service before the PLAY intent so the service
					// plays this screen's list; player type 3 is set both on the service and as an
					// extra.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio257253.this, audioService.getClass());
					// Starts from the playlist's current index, or from 0 when there is no
					// playlist.
					int pos = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", pos);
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
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio257253.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Radio257253.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is already playing this playlist, previous and next are sent to
				// the service; otherwise only the local selection moves and the list is redrawn,
				// without starting playback.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio257253.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Radio257253.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Radio257253.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Radio257253.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle is a two-way toggle: SEQUENTIAL becomes SHUFFLE and any other mode
				// becomes SEQUENTIAL, with a toast naming the new state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap advances OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the
				// playlist's current mode.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
			}
		}
	}


	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
		// ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Each entry's group id names the action and its item id carries the playlist position, which
	 * onContextItemSelected decodes; nothing is added for an invalid position, and items without
	 * data get a generic header and no track-info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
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
			// The ringtone entry needs both the flag and a device with telephony, as judged by
			// hasPhoneService.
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


	/**
	 * Decodes the group id as the action and the item id as the playlist position; an item id of
	 * -1 comes from some other menu and goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		// Cases that break out of the switch reach the final return true, so a refused action is
		// still reported as handled.
		if (position == -1) return super.onContextItemSelected(item);

		// Groups 1 to 6 come from onCreateItemContextMenu; groups 11 to 19 are handled here as
		// well, for download, cache and player actions on a single track.
		int group = item.getGroupId();
		switch (group)
		{
			default:
				return super.onContextItemSelected(item);

			// Ringtone, notification and alarm follow the same path: with write-settings access
			// already granted they go on to the storage permission step, otherwise the user is
			// first asked to grant that access, and both paths store the pending action.
			case 1:     // Set ringtone
			{
				if (!ringtoneMenuEnabled) break;
				if (canWriteSettings())
					requestRingtonePermission(1, position);
				else
					requestWriteSettingsPermission(1, position);
				return true;
			}

			case 2:     // Set notification sound
			{
				if (!notificationMenuEnabled) break;
				if (canWriteSettings())
					requestRingtonePermission(2, position);
				else
					requestWriteSettingsPermission(2, position);
				return true;
			}

			case 3:     // Set alarm sound
			{
				if (!alarmMenuEnabled) break;
				if (canWriteSettings())
					requestRingtonePermission(3, position);
				else
					requestWriteSettingsPermission(3, position);
				return true;
			}

			// Shares one track as plain text through ACTION_SEND; errors for a missing playlist or
			// item are shown as toasts and no chooser is started.
			case 4:     // Share
			{
				if (!shareMenuEnabled) break;
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(position);
					if (ai != null)
					{
						// getListeningText always wraps its text in the listening_to string, so
						// the app-name fallback below is used only when that wrapped result is
						// empty.
						String message = getListeningText(ai);
						if (message.length() == 0)
						{
							message = getString(R.string.listening_to, AppInfo.getAppName(Radio257253.this, appNameRes));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
					{
						Toast.makeText(Radio257253.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Radio257253.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
				break;
			}

			// Only stores the item and shows the wait dialog; onPrepareDialog for id 3 starts the
			// actual fetch.
			case 6:     // Track info
			{
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(position);
					if (ai != null)
					{
						ai.type.isLiveStream();
						trackInfoItem = ai;
						showDialog(3);
					}
				}
				return true;
			}

			// Download then play: the cache service gets a PendingIntent for a PLAY request, which
			// it can fire once the file is ready; live streams and items that cannot be downloaded
			// are ignored.
			case 11:    // Download and play
			{
				if (playlist == null) break;
				AudioItem ai = playlist.getItem(position);
				if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream())
				{
					break;
				}
				// A fresh request code from IdGenerator for each PendingIntent keeps one request
				// from replacing another that has the same intent with a different extra.
				int requestCode = IdGenerator.next();
				Playlist list = playlist;
				String title = ai.title;
				// The PLAY intent carries the playlist id, the manager's action prefix and a
				// PendingIntent for a LOAD of the saved JSON playlist, so the service has what it
				// needs to load the playlist itself.
				Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
				if (list != null)
				{
					playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", list.id);
				}
				playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257253_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
				{
					playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
				}
				Intent loadIntent = Radio257253_PlaylistManager.createLoadIntent(this, "Radio257253_playlist.json");
				playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				// Goes straight to the bound cache service when there is one; otherwise the same
				// request is sent as a DOWNLOAD start command with the autoplay extras.
				AudioCacheService acs = audioCacheService;
				if (autoPlayPendingIntent != null)
				{
					if (acs != null)
					{
						acs.enqueueDownload(ai.uri, false, true, autoPlayPendingIntent);
					}
					else
					{
						Intent cacheServiceIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", ai.uri);
						cacheServiceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
						cacheServiceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
						startService(cacheServiceIntent);
					}
				}
				else
				{
					Toast.makeText(Radio257253.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Plain download, with no autoplay; it uses the bound cache service or falls back to a
			// DOWNLOAD intent with AUTOPLAY set to false.
			case 12:    // Download
			{
				if (playlist == null) break;
				AudioItem ai = playlist.getItem(position);
				if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream())
				{
					break;
				}
				if (audioCacheService != null)
				{
					audioCacheService.download(ai.uri);
				}
				else
				{
					Intent cacheServiceIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", ai.uri);
					cacheServiceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
					startService(cacheServiceIntent);
				}
				return true;
			}

			// Cancelling works only through a bound cache service; when none is bound there is no
			// intent fallback and the case breaks.
			case 13:
			{
				if (playlist == null || audioCacheService == null) break;
				AudioItem ai = playlist.getItem(position);
				if (ai != null)
				{
					audioCacheService.cancelDownload(ai.uri);
					return true;
				}
				break;
			}

			case 14:    // Play
			case 15:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Pause and stop act only when this row is the current track of the playlist the
			// service holds; auto-play is switched off first so the service does not resume on its
			// own.
			case 16:    // Pause
			{
				if (audioService != null && playlist != null)
				{
					// isSameAs compares playlist identity and isCurrentIndex the selected row;
					// both must hold for the command to reach the service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}

			case 17:    // Stop
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}

			// Resets the saved progress of a track to 0: for the current track of the service's
			// playlist the player position is reset too, and for any other track only the cache
			// record is changed.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean refresh = false;
					// It returns true only after the list has been redrawn; with no adapter it
					// breaks and reaches the final return true.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						refresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						refresh = true;
					}
					if (refresh)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			// Deletes the cached file of a track, through the bound cache service when present or
			// otherwise through a DELETE start command.
			case 19:    // Delete from cache
			{
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(position);
					if (ai != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(ai.uri);
						}
						else
						{
							Intent cacheServiceIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", ai.uri);
							startService(cacheServiceIntent);
						}
						return true;
					}
				}
				break;
			}
		}
		// Reached by every case that breaks, so the event counts as consumed.
		return true;
	}


	/**
	 * Shows pause and hides play only when playback is running on this screen's playlist; in every
	 * other case play is visible, and both buttons are found lazily and kept.
	 */
	private void updateControls(boolean playing)
	{
		boolean buttons = (playing && isPlayingPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (buttons)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (buttons)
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
	 * True for a non-null URL different from lastUrl; a null URL always gives false.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null && !url.equals(lastUrl));
	}


	/**
	 * May be called from a background metadata callback: the fetch state is cleared at once, and
	 * the dialog work is posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Clearing these first makes the wait dialog's cancel listener a no-op once a result has
		// arrived.
		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			// Runs on the handler's thread: dismisses the wait dialog, fills the track-info fields
			// and shows dialog 2, which onPrepareDialog fills from them.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					// Without stream info only the item title is shown and the stream section is
					// blank, so onPrepareDialog hides that section.
					if (info == null || info == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String nl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online. For example, a title "News" with song
						// "Song A" becomes "News", two line breaks, then "Song A", and the stream
						// section lists status, listeners, peak, max and bitrate on separate
						// lines.
						int status = (info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = getString(status) + nl
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + nl
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections and only title, stream details and description are shown.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}


	/**
	 * Saves the first fully visible row (0 when none is fully visible) and, when there is a
	 * playlist, its playback state name and current index to this activity's private preferences;
	 * updateAdapter scrolls back to "listIndex".
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION is stored as 0 so the scroll restore in updateAdapter gets a valid
			// index.
			if (first == RecyclerView.NO_POSITION) first = 0;
			SharedPreferences prefsFile = getPreferences(Radio257253.MODE_PRIVATE);
			if (prefsFile != null)
			{
				SharedPreferences.Editor prefsEditor = prefsFile.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", first);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the activity
					// goes further in pausing.
					prefsEditor.commit();
				}
			}
		}
	}


	/**
	 * Refreshes title, elapsed time and buttons only when the service is playing this playlist;
	 * otherwise the controls are left as they are.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is re-read only when the cached view is null, which playTrack and
				// onStop arrange, so a title set by a broadcast is not overwritten on every
				// refresh.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				String s;
				if (pos != -1)
				{
					s = TimeFormatter.format(pos);
				}
				else
				{
					s = "0:00";
				}
				setTimeText(s);
				boolean playing = audioService.isPlaying();
				// While playing, the once-per-second progress updater is started; it reschedules
				// itself until playback stops.
				if (playing)
				{
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(progressUpdater, 1000);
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
	 * Selects the position and asks the service to play it; recycler must be set up, since its
	 * adapter supplies the item, and nothing starts when there is no item or no service.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		// The adapter is cast to PlaylistAdapter, which updateAdapter installs.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next updatePlaybackUi look it up again and
			// refresh the title.
			trackTitleView = null;
			// If the service is not bound yet, the PLAY intent is also used to bind, and the
			// connection callback then refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}


	/**
	 * Builds the control bar and list, restores saved dialog and menu state, reads the auto-play
	 * request, then builds or requests the playlist before applying toolbar colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed before onStart, which registers all receivers through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio257253_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID, the inflated controls keep the ids declared in radio_controls.
			// The button lookups below find nothing before this inflate.
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedControls = controlsStub.inflate();
			if (inflatedControls == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up only after the stub has been inflated, because the ids exist
		// only in the inflated layout.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		// -1 marks the app name resource as not yet resolved.
		if (appNameRes == -1)
		{
			appNameRes = AppInfo.getAppNameRes(this);
		}

		// True when the activity is recreated while a track-info dialog is open or a fetch is
		// pending; loadPlaylist then gets 0 rather than 86400000 as its max age.
		boolean playerStopped = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The restored keys match those written in onSaveInstanceState; a missing key gives
			// false, null or the stated default.
			playerStopped = showingTrackInfo;
			lastUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				playerStopped = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean launchedFromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// The AutoPlayTrack extra is read only on a fresh launch, so a rotation does not start
			// the same track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A launch from a notification, or any recreation, never auto-plays track 0.
		autoPlayPending = (savedInstanceState == null && !launchedFromNotification);
		// When the playlist manager is idle, this activity chooses how to get the playlist; when
		// it is already loading or expanding, its broadcast will deliver the playlist later.
		if (!Radio257253_PlaylistManager.isLoadingOrExpanding(this))
		{
			// An expandable playlist is loaded by the manager service, and the result arrives
			// through PlaylistManagerReceiver; a non-expandable one is built here at once from the
			// resource arrays and shown straight away.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257253_track_types, R.array.Radio257253_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				loadPlaylist((playerStopped || showingTrackInfo) ? 0L : 86400000L);
			}
			else
			{
				// The expander is given the asset path, the resource arrays, automatic expansion,
				// the stored shuffle mode, repeat off and the class name as playlist id; build()
				// gives the playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio257253/radio_playlist_964542_661033_257253";
				expander = expander.withResources(Radio257253.this, R.array.Radio257253_track_files, R.array.Radio257253_track_titles, R.array.Radio257253_track_descriptions, R.array.Radio257253_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				updateAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are worked out here, because the manager's broadcast will
			// need them; on recreation they were already restored.
			if (savedInstanceState == null)
			{
				boolean arrays = Playlist.isExpandable(this, R.array.Radio257253_track_types, R.array.Radio257253_track_files);
				playlistExpandable = arrays;
				needRefresh = arrays;
			}
			if (Radio257253_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}
		// Makes the hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Only the rotation is taken from the display; a null display leaves rotation at -1.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the text colour from the toolbar theme.
		applyToolbarColors(-1);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}


	/**
	 * Cancels any metadata fetch so its callback does not post dialogs to a destroyed activity,
	 * and drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}


	/**
	 * Share is promoted to an always-visible action; the refresh item exists only when needRefresh
	 * holds, and a spinner request made earlier is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareEnabled)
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
		// Keeping refreshItem lets showRefreshItem and hideRefreshProgress expand and collapse it
		// later; when refresh is removed the reference is cleared so those calls do nothing.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgress)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands over to the base activity's three-argument menu setup, passing false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Repeat options need a playlist; shuffle options are applied but left unhandled, so
	 * super.onOptionsItemSelected also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		switch (id)
		{
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			// Saves the scroll position first so the rebuilt list can return to it, then starts
			// expansion, which shows the spinner.
			case R.id.refresh:
			{
				savePlaybackState();
				loadExpandedPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Radio257253.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(Radio257253.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// The share text comes from the service's now-playing text (skipped when it equals
			// no_track) plus the current item's URI when it can be shared; without a track it
			// comes from the playlist's current item, and the app name is used last.
			case R.id.share:
			{
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.hasShareableUri())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += ai.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = getListeningText(playlist.getCurrentItem());
				}
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppInfo.getAppName(Radio257253.this, appNameRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}

		}
		// Items not handled above go to the base activity, whose answer is returned as is.
		if (handled) return true;
		if (super.onOptionsItemSelected(item))
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Builds "title (artist, album, year)" with only the parts present, then appends the URI when
	 * it can be shared. For example, title "Song", artist "A", year "1999" and no album give "Song
	 * (A, 1999)". An item without a title gives just its URI, and a null item gives an empty
	 * string; the result is always wrapped in listening_to.
	 */
	private String getListeningText(AudioItem item)
	{
		String s = "";
		if (item != null)
		{
			String title = item.title;
			boolean hasTitle = (title != null && title.length() > 0);
			if (hasTitle)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The brackets appear only when at least one of artist, album or year is present;
				// the first part present is written without a leading comma.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += (", " + album);
						}
						if (hasYear)
						{
							title += (", " + year);
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += (", " + year);
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// A space separates the URI from the title part.
				boolean hasUrl = item.hasShareableUri();
				if (hasUrl)
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				s = title;
			}
			else
			{
				// With no title the share text is the URI alone, or empty when there is no URI.
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}


	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than
	 * maxAgeMillis; the answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257253.PlaylistManager.action.LOAD", null, Radio257253.this, Radio257253_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257253_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	/**
	 * Rebuilds the playlist from resources through the manager: a skeleton playlist with the same
	 * path, modes and id is stored as the manager's current playlist, and the intent carries the
	 * resource array ids to expand it with.
	 */
	private void loadExpandedPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257253.PlaylistManager.action.EXPAND", null, Radio257253.this.getApplicationContext(), Radio257253_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio257253.this);
		expander.path = "Radio257253/radio_playlist_964542_661033_257253";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// No resource arrays are attached to this expander; the manager gets their ids through the
		// intent extras below.
		Playlist list = expander.build();
		Radio257253_PlaylistManager.setCurrentPlaylist(list);
		// SAVE_AFTER_EXPANDING makes the manager store the result in the same JSON file that
		// loadPlaylist reads.
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257253_track_files);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257253_track_titles);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257253_track_descriptions);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257253_track_types);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257253_playlist.json");
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}


	/**
	 * Polls the service position once a second: it updates the seek bar when one has been looked
	 * up, always updates the time text, and reschedules only while playing, so it stops on pause
	 * or stop; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					String s;
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						s = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(pos);
						s = "0:00";
					}
					setTimeText(s);
					boolean playing = audioService.isPlaying();
					if (playing)
					{
						// Rescheduling only while playing keeps at most one chain going per play
						// start.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int pos = audioService.getPosition();
					String s;
					if (pos != -1)
					{
						s = TimeFormatter.format(pos);
					}
					else
					{
						s = "0:00";
					}
					setTimeText(s);
					boolean playing = audioService.isPlaying();
					if (playing)
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * Attaches the playlist to the list (creating the adapter on first use), restores the saved
	 * scroll row, and then makes the one-time auto-play decision when a service is bound.
	 */
	private void updateAdapter()
	{
		if (recycler == null) return;

		RecyclerView.Adapter adapter = recycler.getAdapter();
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(Radio257253.this, this, this, playlist, R.layout.audio_list_row_radio257253);
			recycler.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the row that savePlaybackState stored, or to 0 when nothing is stored.
		SharedPreferences prefsFile = getPreferences(Radio257253.MODE_PRIVATE);
		if (prefsFile != null)
		{
			int index = prefsFile.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Without a bound service the auto-play flags are left set, so the service connection
		// callback can act on them later.
		if (playlist != null && audioService != null)
		{
			boolean playingPlaylist;
			// An explicit track is played only when the service is stopped, or paused on a
			// different playlist; for example, with AutoPlayTrack 2 and a stopped service, track 2
			// starts. The request is used up either way.
			if (autoPlayTrack >= 0)
			{
				playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!autoPlayPending)
			{
				// No pending launch auto-play: leave the flags as they are.
				return;
			}
			else
			{
				playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * When coming back to a stopped activity with an expandable playlist, it re-syncs with the
	 * manager: an EXPANDED status triggers a new expansion, and a SAVED one a load with a 86400000
	 * ms (24 h) maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio257253_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				loadExpandedPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}


	/**
	 * A named preferences file, unlike the per-activity getPreferences file; it holds the shuffle
	 * and repeat choices.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Radio257253.MODE_PRIVATE);
	}


	/**
	 * The stored preference wins; without one, the mode comes from this playlist, then from the
	 * service, then defaults to SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the
	 * stored name is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getAppPreferences();
		String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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
	 * Always OFF; the playlist receiver applies this to every loaded or expanded playlist, so the
	 * REPEAT_MODE preference is not read back here.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}


	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which may be a
	 * different object, then stores it and shows itemText if it is non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String itemText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		// With no bound service only the local playlist and the preference change.
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (itemText != null && itemText.length() > 0)
		{
			showToast(itemText);
		}
	}


	/**
	 * Sets repeat on the service through its setter and on the local playlist, stores the mode
	 * name under REPEAT_MODE, and shows itemText if given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String itemText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (itemText != null && itemText.length() > 0)
		{
			showToast(itemText);
		}
	}

	/**
	 * Publishes the current playlist to the manager's static slot before the SAVE command, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257253.PlaylistManager.action.SAVE", null, Radio257253.this, Radio257253_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257253_playlist.json");
		Radio257253_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	// Hands the given playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist list)
	{
		// Does nothing without a service or a list; a service with no playlist simply receives the
		// list.
		if (audioService != null && list != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				// ensureInitialized is called before any playlist comparison.
				Playlist.ensureInitialized();
				// When the service playlist matches this screen's playlist, no index search is
				// needed; otherwise the list is used only if it is the same playlist as the
				// service's, and if not the method returns without touching the service.
				if (!current.matches(playlist))
				{
					// A different playlist identity means the service is playing something else,
					// so it is left alone.
					if (!current.isSameAs(list))
					{
						return;
					}
					// The service's current index is kept unless that slot no longer holds the
					// item the service is playing; then the item is searched in the new list by
					// equality, then by URI, and -1 when nothing is found.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							index = list.indexOf(playingItem);
							if (index == -1)
							{
								index = list.indexOfUri(playingItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (list.isValidIndex(index))
					{
						list.setCurrentIndex(index);
					}
				}
				// The list takes on the service's playback state so the rows show the right play
				// or pause status.
				list.playbackState = audioService.getState();
			}
			// The service switches to the new list object with player type 3.
			audioService.setPlaylist(list);
			audioService.playerType = 3;
		}
	}


	/**
	 * A background colour of -1 means no swatch, so only the text colours are updated.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor)
	{
		// The control bar takes the toolbar background colour so it matches the toolbar.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControls != null) mediaControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(fgColor);
	}


	/**
	 * Sets the colour of the control icons and of the title and time texts; a -1 argument means
	 * the colour is taken from the primary colour of the theme named by the toolbar_theme
	 * attribute, and the previous colour is kept when that attribute resolves to 0.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeAttribute(Radio257253.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(Radio257253.this, toolbarTheme));
				this.textColor = textColor;
			}
		}
		else
		{
			this.textColor = textColor;
		}
		// The secondary colour starts equal to the text colour and is replaced by the theme's
		// accent colour when a toolbar theme exists.
		secondaryColor = this.textColor;
		int toolbarTheme = ThemeUtils.getThemeAttribute(Radio257253.this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(Radio257253.this, toolbarTheme), this.textColor);
		}
		// Tinting uses SRC_IN, so only the icon shapes take the colour.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(this.textColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(this.textColor);
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}


	/**
	 * True only when a service is bound and holds this screen's playlist by identity; control and
	 * broadcast handling depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}


	/**
	 * Marks a configuration-change retention; onPause sets the flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so this is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{

			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}


	/**
	 * Stores the pending action, then asks for confirmation; OK opens the system write-settings
	 * screen for this package with request code 50, and Cancel or dismissal clears the pending
	 * action.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemId)
	{
		pendingType = type;
		pendingItemId = itemId;
		String title = getString(R.string.write_settings_permission_request);
		showConfirmDialog(title, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// onActivityResult with code 50 re-checks the grant and carries on with
						// the stored action.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingType = -1;
						pendingItemId = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				pendingType = -1;
				pendingItemId = -1;
			}
		});
	}


	/**
	 * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Only request code 50, the return from the write-settings screen, is handled here; when the
	 * grant is still missing, the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingItemId != -1)
				{
					requestRingtonePermission(pendingType, pendingItemId);
				}
			}
			else
			{
				pendingType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Second permission step: without WRITE_EXTERNAL_STORAGE the permission is requested, with a
	 * rationale dialog when the system says so, using the action type (1 to 3) as request code;
	 * with the permission held, the sound is set at once.
	 */
	private void requestRingtonePermission(final int type, final int itemId)
	{
		pendingType = type;
		pendingItemId = itemId;
		// The pending fields stay set while the request is open, so onRequestPermissionsResult can
		// still find the item.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(Radio257253.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio257253.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String title = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingType is used as request code; it still equals type unless
								// the dialog cleared it.
								ActivityCompat.requestPermissions(Radio257253.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingType = -1;
								pendingItemId = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingItemId = -1;
					}
				};
				showConfirmDialog(title, listener, cancelListener);
			}
			else
			{
				// The request code equals the action type, so onRequestPermissionsResult maps 1, 2
				// and 3 back to ringtone, notification and alarm.
				ActivityCompat.requestPermissions(Radio257253.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; other
			// values set nothing, and the pending state is cleared either way.
			switch (type)
			{
				case 1:
				{
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingType = -1;
			pendingItemId = -1;
		}
	}


	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}


	/**
	 * Request codes 1 to 3 are the action types from requestRingtonePermission; only a first
	 * result of PERMISSION_GRANTED applies the stored item.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending action is cleared after any result, granted or not, including codes passed
		// to super.
		pendingType = -1;
		pendingItemId = -1;
	}


	/**
	 * Hands the item to SetRingtoneService after checking that external storage is mounted, that
	 * the index is valid, that the item is not a live stream, and that telephony exists for
	 * ringtones; each failure ends with a toast naming the sound type.
	 */
	private void setAsSound(int itemId, int type)
	{
		String storageState = Environment.getExternalStorageState();
		// getExternalStorageState must report MEDIA_MOUNTED; any other state, read-only included,
		// is refused.
		if (!Environment.MEDIA_MOUNTED.equals(storageState))
		{
			Toast.makeText(Radio257253.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist != null)
			{
				AudioItem ai = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (ai != null)
				{
					if (ai.type.isLiveStream())
					{
						Toast.makeText(Radio257253.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone needs telephony; notification and alarm sounds do not.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Radio257253.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service gets the item, the playlist's asset folder and the
					// RingtoneManager type, which is all it needs to locate the file and register
					// it.
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", ai);
					ringtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				}
				else
				{
					Toast.makeText(Radio257253.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio257253.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Gives the display name of a RingtoneManager type; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}


	/**
	 * The activity title string serves as the analytics title.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio257253_activity_title);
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
	 * Uses the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	/**
	 * Collapses the refresh action view and clears any deferred spinner request.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgress = false;
	}


	/**
	 * When the refresh item exists its action view is expanded now; otherwise startProgress defers
	 * the request until onCreateOptionsMenu runs.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		}
		else
		{
			startProgress = true;
		}
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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
	 * The time view is found on first use and kept; onStop does not clear it, unlike the title
	 * view and seek bar.
	 */
	private void setTimeText(String s)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(s);
		}
	}


	/**
	 * statusText keeps the last title so it can be saved across recreation and checked by the
	 * Stopped and now-playing handlers.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}


	/**
	 * One Toast is reused, so a new message replaces the text being shown instead of queueing
	 * behind it; null or empty text is ignored.
	 */
	private void showToast(String s)
	{
		if (s != null && s.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(Radio257253.this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}


	/**
	 * Dialog 2 shows track info from the trackInfo fields, and dialog 3 is the indeterminate wait
	 * dialog shown during a fetch; other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			default:
				break;
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			case 2:     // Track Info
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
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
							public void onCancel(final DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			// The wait dialog only carries a cancel hook; the fetch itself is started in
			// onPrepareDialog.
			case 3:     // Track Info Wait Dialog
			{
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling during a fetch stops the task and clears its state, so a late result
				// does not open the info dialog.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;
			}
		}
		return super.onCreateDialog(id);
	}


	/**
	 * For dialog 2 each field is shown with its heading and separator, or all three are hidden
	 * when the field is empty; for dialog 3 the metadata fetch is chosen and started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Filling happens only while showingTrackInfo is set, so a dialog re-shown after being
		// dismissed keeps its old content.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					// An empty title shows the track_has_no_title text.
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					tv.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// The same pattern repeats for artist, album, year, stream details and
				// description: content present means heading, line and text visible, and content
				// empty means all three GONE.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied after layout through post, since
						// scrolling before the text is measured would have no effect.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, Radio257253.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == 3)
		{
			// A null item means there is nothing to fetch, and the else branch dismisses the wait
			// dialog.
			if (trackInfoItem != null)
			{
				final AudioItem item = trackInfoItem;
				// Live streams ask the stream for its status only when the URL differs from
				// lastUrl; otherwise the info dialog is shown at once with empty stream info.
				if (item.type.isLiveStream())
				{
					if (isNewUrl(item.uri))
					{
						trackInfoItem = item;
						TrackInfoTaskListener callback = new TrackInfoTaskListener()
						{
							@Override
							public void onTrackInfo(final StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(item.uri);
					}
					else
					{
						// Empty stream info shows just the item's title and description.
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					// For files, metadata that is present opens the info dialog with the item's
					// own fields (the metadata values themselves are not copied); null metadata
					// gives a toast and dismisses the wait dialog on the main thread.
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo metadata)
						{
							if (metadata != null)
							{
								showTrackInfo(item, StreamInfo.empty());
							}
							else if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showToast(getString(R.string.error_no_track_metadata, item.title));
										infoTask = null;
										trackInfoItem = null;
										removeDialog(3);
									}
								});
							}
						}
					};
					// Assets are opened from the playlist folder when one is set, for example
					// folder "music" and uri "a.mp3" give "music/a.mp3"; other items are fetched
					// by URI.
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						infoTask = task;
						try
						{
							String assetFilename = item.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							{
								assetFilename = playlist.folder + "/" + assetFilename;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetFilename);
							task.execute(afd);
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch state is cleared and the
							// toast and dismissal are posted to the handler, the same way as for
							// the other failure paths.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										String error = getString(R.string.error_no_track_metadata, item.title);
										showToast(error);
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						// Remote items are read by RemoteMetadataTask from the item URI, with the
						// same callback as assets.
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// Bad state -- just dismiss the dialog
				if (handler != null)
				{
					handler.post(new Runnable()
					{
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


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces this screen's
	 * playlist and is synced to the service and the adapter; a failed load starts an expansion
	 * from resources; and only expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playlistAlreadyPlaying = false;
			// Loaded from the saved file. playlistAlreadyPlaying is set when the service has no
			// playlist or holds the same one, so the service is then given the new object
			// directly.
			if ("com.mivorio.dev661033.app964542.Radio257253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					playlistAlreadyPlaying = true;
				}
				// Repeat is reset to OFF and shuffle taken from getPlaylistMode before the service
				// sees the list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio257253_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The field is replaced before syncServicePlaylist, which compares the
					// service's playlist against it.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					// Saving right after a load writes the playlist back through the manager's
					// static slot.
					savePlaylist();
					if (playlistAlreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev661033.app964542.Radio257253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so it is rebuilt from the resource arrays.
				loadExpandedPlaylist();
			}
			else if ("com.mivorio.dev661033.app964542.Radio257253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, but without saving here, because the expand request
				// already asked the manager to save.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					playlistAlreadyPlaying = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio257253_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (playlistAlreadyPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Expansion is over, so the spinner is collapsed even when no playlist came back.
				hideRefreshProgress();
			}
			else if (!"com.mivorio.dev661033.app964542.Radio257253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev661033.app964542.Radio257253.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Errors carry a PlaylistStatus name; only ERROR_EXPANDING changes the UI. valueOf
				// throws for an unknown name.
				String value = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
				if (value != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
					}
				}
			}

		}
	}


	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is a ServiceBinder holding a reference to the service, which get() reads.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			// The cache file is switched before the prefetch call for this screen's cache file.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.prefetchCache("Radio257253_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			pendingTask = null;
		}
	};


	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// After binding the UI is refreshed and a paused service starts the blink, then the
			// playlists are reconciled and the pending auto-play is settled.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			// Reconciling needs both a playlist and a service; otherwise the auto-play flags wait
			// for updateAdapter.
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// A non-empty service playlist is kept; an empty or missing one is replaced by
				// this screen's playlist.
				boolean keepPlaylist = (p != null && p.size() != 0);
				if (keepPlaylist)
				{
					// When both are the same playlist, the activity adopts the service's object so
					// both share one current index and state; a different non-empty playlist is
					// left alone.
					if (playlist.isSameAs(p))
					{
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// As in updateAdapter, the track starts only when the service is stopped, or paused
				// on another playlist. Both flags are cleared so updateAdapter will not repeat it.
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playingPlaylist);
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};


	/**
	 * Reads the player type preference, binds to the service with a START intent unless already
	 * bound or binding, registers the three local receivers once each, and refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// serviceBinding stays true until onStop, which stops playTrack and onStart from binding
		// again while a bind is pending.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, Radio257253.this, AudioService.class);
			intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created only when its field is null; onStop unregisters it and clears
		// the field, so registration always pairs with one unregistration.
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
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257253.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257253.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257253.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}


	/**
	 * Turns service broadcasts into control bar updates; every broadcast is ignored unless the
	 * service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist()) return;

			if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
			{
				// State change notification
				String value = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
				intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}

					case Playing:
					{
						updatePlaybackUi();
						updateControls(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
					{
						updateControls(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}

					// On stop the seek bar and time are reset, the blink stops with the time left
					// visible, and the title is cleared unless it already shows no_track.
					case Stopped:
					{
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
				}

				// Every state change redraws the list so the rows show the new playback state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position defaults to 0 when the extra is missing; the seek bar is moved only
				// when it has been looked up.
				if (seekBar != null)
				{
					// Seekbar notification
					int pos = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Track name notification
				String value = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a text arriving while the service is stopped is
				// shown as blank, unless the title already reads no_track.
				if (value != null && value.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						value = "";
					}
				}
				else
				{
					value = getString(R.string.no_track);
				}
				setTrackTitle(value);
			}
			else if (!"com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
			{
				// Error broadcasts replace the title with the error message when one is given.
				String s = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
				if (s != null) setTrackTitle(s);
			}
		}
	}


	/**
	 * Background pass that reconciles cache records with the files on disk for each item of the
	 * activity's playlist, and with the service's player state; it returns whether any record
	 * changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio257253 activity;


		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Stays false when there is no playlist or no cache service, so nothing is redrawn.
			boolean playlistUpdated = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With caching disabled no file is checked, and every cached record counts as
				// missing its file.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean keepOnDownload = CacheSettings.isDownloadEnabled();
				// With a bound service, item states follow the player as well; without one, only
				// the file checks below run.
				if (activity.audioService != null)
				{
					boolean playingCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used, against
					// which the per-item comparison is made.
					AudioItem playingItem = (playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int len = activity.playlist.size();
					// The loop stops early when the task is cancelled, so onStop ends the pass.
					for (int i = 0; i < len && !isCancelled(); ++i)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null) continue;
						final String fromUri = ai.uri;
						boolean playingCurrentTrack = ai.isSameAs(playingItem);
						// Downloaded items are checked against their files: a cached item whose
						// file is gone loses its flag, and a DOWNLOADED item gets the flag when
						// its file exists or is reset to NONE when it does not.
						if (activity.audioCacheService.isDownloaded(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							// For example, a cached record with fileName "x.mp3" keeps its flag
							// only if getCachePath("x.mp3") exists; an empty fileName always
							// clears it.
							if (cacheItem.cached)
							{
								boolean testCachedFile = cachingEnabled;
								if (testCachedFile)
								{
									boolean missingLocalPath = (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0);
									if (missingLocalPath)
									{
										testCachedFile = false;
									}
									else
									{
										File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
										testCachedFile = f.exists();
									}
								}
								if (!testCachedFile)         // Keep-on-download file not found
								{
									activity.audioCacheService.setFlag(fromUri, false);
									playlistUpdated = true;
								}
							}
							else
							{
								CacheItem.CacheState status = cacheItem.state;
								if (status == CacheItem.CacheState.DOWNLOADED)
								{
									boolean testCachedFile = cachingEnabled;
									if (testCachedFile)
									{
										boolean missingLocalPath = (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0);
										if (missingLocalPath)
										{
											testCachedFile = false;
										}
										else
										{
											File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
											testCachedFile = f.exists();
										}
									}
									if (testCachedFile)
									{
										activity.audioCacheService.setFlag(fromUri, true);
									}
									else                             // Missed cache file
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									playlistUpdated = true;
								}
							}

							// QUEUED items are downloaded when keep-on-download is on; a PLAYING
							// or STREAMING record on any item other than the one now playing is
							// set back to STOPPED.
							CacheItem.CacheState status = cacheItem.state;
							if (keepOnDownload && status == CacheItem.CacheState.QUEUED)
							{
								if (ai.isDownloadable() && !ai.type.isLiveStream())
								{
									activity.audioCacheService.download(ai.uri);
								}
							}
							else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
							{
								if (!playingCurrentList || !playingCurrentTrack)
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									playlistUpdated = true;
								}
							}
						}
						// The item now playing gets STREAMING or PLAYING from the player, or
						// PAUSED; in any other player state it is skipped without counting as a
						// change.
						if (playingCurrentList && playingCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								boolean playerIsStreaming = activity.audioService.isStreaming();
								if (playerIsStreaming)
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
							}
							else
							{
								continue;
							}
							playlistUpdated = true;
						}
					}
				}
				else
				{
					// Without a service only the file checks run; an item whose file is present,
					// or whose state is not DOWNLOADED, is skipped without counting as a change.
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); ++i)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null) continue;
						final String fromUri = ai.uri;
						if (activity.audioCacheService.isDownloaded(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.cached)
							{
								boolean testCachedFile = cachingEnabled;
								if (testCachedFile)
								{
									boolean missingLocalPath = (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0);
									if (missingLocalPath)
									{
										testCachedFile = false;
									}
									else
									{
										File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
										testCachedFile = f.exists();
									}
								}
								if (testCachedFile)
								{
									continue;
								}
								activity.audioCacheService.setFlag(fromUri, false);
							}
							else
							{
								CacheItem.CacheState status = cacheItem.state;
								if (status == CacheItem.CacheState.DOWNLOADED)
								{
									boolean testCachedFile = cachingEnabled;
									if (testCachedFile)
									{
										boolean missingLocalPath = (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0);
										if (missingLocalPath)
										{
											testCachedFile = false;
										}
										else
										{
											File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
											testCachedFile = f.exists();
										}
									}
									if (testCachedFile)
									{
										activity.audioCacheService.setFlag(fromUri, true);
									}
									else                             // Missed cache file
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}
							}
							playlistUpdated = true;
						}
					}
				}
			}
			// The result is boxed because this raw AsyncTask returns Object; onPostExecute unboxes
			// it.
			return new Boolean(playlistUpdated);
		}


		/**
		 * Redraws the list only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean playlist = (Boolean) result;
			if (!isCancelled() && playlist && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}


		@Override
		protected final void onCancelled()
		{
		}


		CacheSyncTask()
		{
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}


	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds, unregisters every receiver and drops views that onStart looks up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Skipping the save while the manager is busy keeps this save from running at the same
		// time as the manager's own save or expansion.
		if (playlistExpandable && !Radio257253_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both binding flags are reset so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// The title view and seek bar are looked up again after restart, so stale views are not
		// reused.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	/**
	 * Stores the scroll and playback position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Each key written here must match the one read in onCreate; the dialog scroll offset is taken
	 * from the live scroll view only while track info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Without an open dialog the last stored trackInfoScrollY is not written, and onCreate's
		// default of 0 applies.
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}


	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
}
