/*
 * Runs the playlist screen for one radio station: tracks are listed in a RecyclerView, playback
 * requests go to a bound AudioService as intents, and the service's local broadcasts update the
 * title, elapsed time, seek bar and play/pause buttons. Loading, expanding and saving the playlist
 * are handed to Radio257272_PlaylistManager, which passes the Playlist back through its static
 * last-playlist slot and announces results by broadcast. onStart binds the service and registers
 * receivers, and onStop undoes both. The connection callback reconciles the two playlists and may
 * start auto-play. Track context menus lead to ringtone setting, sharing, cache actions and a
 * track-info dialog.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and context-menu listener. onCreate and setupPlaylistAdapter pass this instance in, so row taps
 * arrive at onItemClick and row menus at onCreateItemContextMenu.
 */
public class Radio257272 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Its onReceive has an empty body, so a broadcast delivered here changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the LocalBroadcastManager in onStart for five audio-service actions and
     * removed in onStop, so UI updates arrive only while the activity is started. Each action is
     * turned into changes to the title, time text, seek bar, buttons or blink state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Drops the broadcast when there is no service, when this screen has no playlist, or
            // when the service is playing some other playlist. Playback started from another
            // screen therefore does not move these controls.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String statePrefName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing, so the sender has to
                // supply one of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(statePrefName)) {
                    case Playing:
                        // Playing: updatePlaybackUi refreshes the time text and schedules
                        // progressUpdater. The blinker is stopped and the time view forced
                        // visible, because a pause may have left it hidden in the middle of a
                        // blink.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            // Paused: the elapsed time flashes through the blinker until a later
                            // state stops it.
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the seek bar reference, so the bar is looked up again
                        // before it is reset to zero.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no-track
                        // string. statusText is the cached copy written by setTrackTitle, so no
                        // view lookup is needed for the comparison.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing: the title switches to the service's now-playing text before
                        // playback starts, and the pause button is shown right away.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }
                // Rows are redrawn after every state change so their playing and paused markers
                // follow the service. recyclerView is used without a null check because onCreate
                // assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is shown both as seek-bar progress and as formatted time.
                    // When the bar is absent, the else branch updates the text alone.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no-track string. While the service is stopped,
                // non-empty text is replaced by an empty string unless the title currently reads
                // no-track. For example, a stopped service that reports a station name while an
                // old title is showing leaves the title blank.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast reuses the title line for its message. Without a message
                // extra the title is left as it was.
                String errMsg = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (errMsg != null)
                    setTrackTitle(errMsg);
            }
        }
    }

    /**
     * Runs in the background and reconciles the cache service's record for each playlist track
     * with the files on disk and with what the audio service is playing. It returns a Boolean that
     * says whether any record changed. It reads the outer activity's fields through activity,
     * which has to be assigned before execute. onStop cancels it with cancel(true).
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257272 activity;

        protected final Object doInBackground(Object[] params) {
            boolean changes = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean caching = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isDownloadEnabled();
                // Two loops follow. With an audio service, playback statuses are written as well.
                // Without one, only the file checks run.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, tracks are compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = (isCurrentPlaylistPlaying)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int tNdx = 0; tNdx < numTracks; ++tNdx) {
                        // Checked at the top of each iteration, so cancel(true) from onStop ends
                        // the scan between tracks.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(tNdx);
                        if (item == null)
                            continue;
                        String from_uri = item.uri;
                        boolean isItemPlaying = item.isSameAs(currentItem);
                        // Records are reconciled only for URIs the cache service reports as
                        // downloaded. Other rows go straight to the playback-status block below.
                        if (activity.audioCacheService.isDownloaded(from_uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(from_uri);
                            // A record flagged cached whose file cannot be confirmed loses the
                            // flag. The file counts as missing when caching is disabled or the
                            // record has no file name, so turning caching off clears the flag on
                            // every such record.
                            if (cacheItem.cached) {
                                boolean cachedFileExists = false;
                                if ((caching) && (activity.audioCacheService != null)) {
                                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        cachedFileExists = f.exists();
                                    }
                                }
                                if (!cachedFileExists) {
                                    activity.audioCacheService.setFlag(from_uri, false);
                                    changes = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileExists = false;
                                if ((caching) && (activity.audioCacheService != null)) {
                                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        cachedFileExists = f.exists();
                                    }
                                }
                                if (cachedFileExists) {
                                    activity.audioCacheService.setFlag(from_uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(from_uri, CacheItem.CacheState.NONE);
                                }
                                changes = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED record for a downloadable, non-live
                            // item starts a download. The state comes from the record fetched
                            // before the setFlag and setStatus calls above.
                            if ((autoDownloadEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if ((!isCurrentPlaylistPlaying) || (!isItemPlaying)) {
                                    activity.audioCacheService.setStatus(from_uri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                        }
                        // The row the service is on gets STREAMING when the service streams,
                        // PLAYING when it plays otherwise, or PAUSED. A service that is neither
                        // playing nor paused leaves the status untouched. This step runs whether
                        // or not the URI is downloaded.
                        if (isCurrentPlaylistPlaying && isItemPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(from_uri, CacheItem.CacheState.STREAMING);
                                    changes = true;
                                } else {
                                    activity.audioCacheService.setStatus(from_uri, CacheItem.CacheState.PLAYING);
                                    changes = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(from_uri, CacheItem.CacheState.PAUSED);
                                changes = true;
                            }
                        }
                    }
                } else {
                    int numTracks = activity.playlist.size();
                    for (int tNdx = 0; tNdx < numTracks; ++tNdx) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(tNdx);
                        if (item == null)
                            continue;
                        String from_uri = item.uri;
                        if (!activity.audioCacheService.isDownloaded(from_uri))
                            continue;
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(from_uri);
                        if (cacheItem.cached) {
                            boolean cachedFileExists = false;
                            if ((caching) && (activity.audioCacheService != null)) {
                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                    File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    cachedFileExists = f.exists();
                                }
                            }
                            if (!cachedFileExists) {
                                activity.audioCacheService.setFlag(from_uri, false);
                                changes = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cachedFileExists = false;
                            if ((caching) && (activity.audioCacheService != null)) {
                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                    File f = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                    cachedFileExists = f.exists();
                                }
                            }
                            if (cachedFileExists) {
                                activity.audioCacheService.setFlag(from_uri, true);
                            } else {
                                activity.audioCacheService.setStatus(from_uri, CacheItem.CacheState.NONE);
                            }
                            changes = true;
                        }
                    }
                }
            }
            // Because the AsyncTask uses raw types, the Boolean travels as Object and
            // onPostExecute casts it back.
            return new Boolean(changes);
        }

        protected final void onCancelled() {
            return;
        }

        protected final void onPostExecute(Object result) {
            Boolean changes = (Boolean)result;
            // The adapter is redrawn only when the task finished without being cancelled and at
            // least one record changed.
            if ((!isCancelled()) && (changes)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both install the playlist
     * waiting in the manager's last-playlist slot. NOT_LOADED starts an expansion from resources,
     * and an ERROR carrying ERROR_EXPANDING ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old playlist. It is true when the service holds no playlist or the same
                // one, and in that case the service follows the reload.
                boolean syncCurrentPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                // A reloaded playlist starts with repeat OFF. Shuffle comes from getPlaylistMode,
                // which prefers the stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The Playlist is not carried in the broadcast. It is read from the manager's
                // static slot, and a null there leaves the screen unchanged.
                Playlist loadedPlaylist = Radio257272_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before the adapter is updated, so the service's current
                    // track is already selected on the new playlist when the rows are bound.
                    syncPlaylist(playlist);
                    setupPlaylistAdapter();
                    // Saved back right away through the manager, which also stores it in the
                    // last-playlist slot.
                    savePlaylist();
                    if (syncCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        // 3 is the same player type value that onClick and onStart send in the
                        // PLAYER_TYPE extra.
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
                        // If the service is paused on this playlist, the elapsed time resumes
                        // flashing, matching the handling of the Paused broadcast.
                        if ((isPlayingCurrentPlaylist) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the playlist is rebuilt from the resource arrays.
                // expandPlaylist starts the refresh animation, and the EXPANDED or ERROR_EXPANDING
                // branch stops it.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as LOADED, without the save and the UI refresh; the expand
                // request already set SAVE_AFTER_EXPANDING. The animation is stopped even when no
                // playlist came back.
                boolean syncCurrentPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio257272_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    setupPlaylistAdapter();
                    if (syncCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws for an unrecognized status string. Only ERROR_EXPANDING
                    // changes the screen; saving and loading errors leave it as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR actions, but both branches are
     * empty, so neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * -1 marks the app-name resource as not yet looked up. onCreate fills it, and the share
     * fallback text uses it.
     */
    int appNameRes = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * These two remember which sound kind was asked for (1 ringtone, 2 notification, 3 alarm)
     * while permission dialogs are open; -1 means nothing is pending. pendingRingtoneType holds
     * the track position, because onContextItemSelected passes trackNdx as the ringtoneType
     * argument.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;

    private int swatchColor;
    /**
     * Toolbar text and icon colours. applyToolbarTheme overwrites both, using either the theme or
     * the value from the swatch callback.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;
    /**
     * Mirror of the title text. It survives rotation through onSaveInstanceState and lets the stop
     * handling compare against the no-track string.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks a bindService call in
     * flight, so onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private LocalBroadcastManager broadcastManager;

    private static boolean enabled = true;
    private Playlist playlist;

    /**
     * These flags decide which context menu entries are offered. With these defaults only share is
     * offered, alongside track info.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private AudioCacheService audioCacheService;
    /**
     * Set by cacheServiceConnection. Its onServiceDisconnected clears the bound flag and
     * cacheLoader.
     */
    private boolean cacheServiceBound;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheTask;

    /**
     * Static, so all instances of this activity share one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Next visibility for the blinking time view; it is flipped after each blink tick.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * autoPlayOnLoad and autoPlayTrack describe a start request. It is consumed by
     * setupPlaylistAdapter or by onServiceConnected, whichever first finds both a playlist and a
     * service. An autoPlayTrack of -1 means no specific track was asked for.
     */
    private boolean autoPlayOnLoad;
    private int autoPlayTrack = -1;
    /**
     * playlistExpandable, refreshAnimating and needRefreshAction survive rotation through the
     * instance state. refreshAnimating records an animation that was requested before the refresh
     * menu item existed.
     */
    private boolean playlistExpandable;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * Created on the thread that constructs the activity, so the runnables posted to it run on the
     * main thread, where views may be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Progress loop that reschedules itself: each run shows the service position and reposts
     * itself 1000 ms later while the service is playing. It therefore stops on its own after a
     * pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // Without a seek bar the loop is carried by the time view instead, posting through
                // currentTimeView.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, so the elapsed time flashes. It
     * is started on pause and stopped when playback resumes, stops or prepares.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text: the title, then artist, album and year in parentheses joined by
     * commas, then the URI when it is shareable, all wrapped in the listening_to string. Example:
     * title Song, artist Band, no album, year 1999 gives Song (Band, 1999); an album alone gives
     * Song (Album). Without a title only the URI is used, and a null item passes an empty argument
     * to listening_to.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String text = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is added only when the item reports a shareable one, and a space
                // separates it from the title.
                boolean hasDescription = trackItem.hasShareableUri();
                if (hasDescription) {
                    if (title.length() > 0)
                        title += " ";
                    title += trackItem.uri;
                }
                text = title;
            } else {
                String description = trackItem.uri;
                if ((description != null) && (description.length() > 0)) {
                    text = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound: requestCode 1, 2 or 3 picks ringtone, notification or alarm,
     * and ringtoneType carries the track position. Without WRITE_EXTERNAL_STORAGE it asks for the
     * permission, either after a rationale dialog or directly, and the answer returns through
     * onRequestPermissionsResult with the same code. The pending fields are set first so those
     * asynchronous paths can still find the track.
     */
    private void setAsSoundWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive asks the system for the permission using the stored
                                // code. Negative, any other button and cancelling all clear the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257272.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the request is dispatched at once. Codes other
            // than 1 to 3 do nothing, and the pending request is cleared either way.
            switch (requestCode) {
                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAge in
     * milliseconds. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers in this
     * class pass 86400000, which is one day, or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager.action.LOAD",
                null, this, Radio257272_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257272_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Track-info dialog state: the text for each section, the scroll offset of the description,
     * and whether dialog 2 is meant to be open. All of it is saved and restored across rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackItem is the item whose info is being fetched while progress dialog 3 is up.
     * trackInfoTask is the running fetch, cancelled from that dialog or from onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI whose stream-info request last failed with code -3 or -1. isNewHtml compares against it
     * so that stream is not queried again. volatile makes a write from another thread visible to
     * the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Final step of a stream-info fetch. It clears the task and the pending item, then on the main
     * thread dismisses progress dialog 3 and fills the title and listener sections. It clears
     * artist, album and year so onPrepareDialog hides them, and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // Compared by identity with the shared empty instance. A null or empty result
                    // shows only the item title and description.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title, the dialog heading reads the item title, a blank
                            // line, then the current song.
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, joined with the platform line
                        // separator.
                        String listenerInfo = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                        trackInfoShoutcast = listenerInfo;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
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
     * Applies the shuffle mode to this screen's playlist and to the service's playlist object,
     * which can be a different instance. It then stores the mode under PLAYLIST_MODE, the key
     * getPlaylistMode reads first; commit writes synchronously. The toast is skipped for a null or
     * empty message, as in the options-menu path.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Same pattern for repeat mode, except that the service is updated through its setter and the
     * stored key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument.
     * Dismissing with back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button is shown only when the caller reports playing and the service is on this
     * screen's playlist; otherwise the play button is shown. Once both buttons are found, exactly
     * one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist())
            isPlaying = true;
        else
            isPlaying = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last failed one. A null URI is never treated
     * as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * First step when writing system settings is not yet allowed. It stores the request and
     * explains it in a dialog. On OK it opens the system write-settings screen for this package
     * with request code 50, and onActivityResult checks the permission again and resumes through
     * setAsSoundWithPermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Reuses one Toast instance, so a new message replaces the text of the previous one instead of
     * queueing another toast. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means the text colour is derived from the primary colour of the toolbar_theme attribute;
     * if that attribute is missing, the previous colour stays. The icon colour takes the theme's
     * accent, with the text colour as fallback. Play, pause, stop, the title and the time text are
     * then tinted with the text colour.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int resId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, resId));
                this.toolbarTextColor = toolbarTextColor;
            }
        } else {
            this.toolbarTextColor = toolbarTextColor;
        }
        toolbarIconColor = this.toolbarTextColor;
        int resId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, resId), this.toolbarTextColor);
        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.toolbarTextColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.toolbarTextColor);
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null)
            iv.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks everything before handing off to SetRingtoneService: external storage must be
     * mounted, the position valid and the item not a live stream, and a ringtone also needs
     * telephony. Each failure shows a long toast instead of starting the service.
     */
    private void setAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem trackItem = null;
            if (playlist.isValidIndex(position)) {
                trackItem = playlist.getItem(position);
            }
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
                // Devices without a phone radio cannot take a ringtone, but notification and alarm
                // sounds are still allowed.
                if ((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", trackItem);
                serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Selects the position on the playlist and reads the same row from the adapter. Only when that
     * item and the service exist does it hand the playlist to the service and send a play intent
     * with TRACK_INDEX. trackTitleView is cleared because updatePlaybackUi sets the title only
     * when that field is null. If the service is not bound yet, the same intent is used to bind,
     * and the connection callback then updates the UI.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = ((PlaylistAdapter)adapter).getItem(position);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        android.content.Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257272_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Yields radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Does nothing and does not call super.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Rebuilds the playlist from the resource arrays. A skeleton Playlist carrying the path, the
     * modes and the class-name id is parked in the manager's last-playlist slot. The manager is
     * then asked to fill it from four arrays (files, titles, descriptions, types) and save it to
     * the JSON file. Completion arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257272_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257272/radio_playlist_964542_661033_257272";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio257272_PlaylistManager.setLastPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257272_track_files);
        playlistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257272_track_titles);
        playlistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257272_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257272_track_types);
        playlistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257272_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches or refreshes the list adapter, scrolls to the top row saved by saveListState, then
     * handles a pending auto-play. Without a RecyclerView nothing happens. Without a service the
     * auto-play flags stay set for onServiceConnected.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_radio257272));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }
        SharedPreferences audioPrefs = getPreferences(Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            int topItem = audioPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItem);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // Auto-play decision: a stopped service plays, a playing one is left alone, and a
            // paused one plays only when it is paused on some other playlist. Example: paused on
            // this playlist gives doPlay false, while paused on another gives true. autoPlayTrack
            // is reset to -1 either way.
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean doPlay;
                if (audioService.isStopped())
                    doPlay = true;
                else if ((!audioService.isPaused()) || (isPlayingCurrentPlaylist))
                    doPlay = false;
                else
                    doPlay = true;
                if (doPlay)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayOnLoad) {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean doPlay;
                if (audioService.isStopped())
                    doPlay = true;
                else if ((!audioService.isPaused()) || (isPlayingCurrentPlaylist))
                    doPlay = false;
                else
                    doPlay = true;
                if (doPlay) {
                    playTrack(0);
                }
            } else {
                // No request is pending. The early return skips the flag reset below, and
                // autoPlayOnLoad is already false on this path.
                return;
            }
            // Consumed once a decision has been made, so a later reload or reconnection does not
            // start playback again.
            autoPlayOnLoad = false;
        }
    }

    /**
     * A preference file with a fixed name that holds PLAYLIST_MODE and REPEAT_MODE. The list
     * position goes instead to getPreferences, which is private to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored preference comes first, then the current playlist's mode, then the service's,
     * then SEQUENTIAL. An unrecognized stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences audioPrefs = getAudioPreferences();
        String stored = audioPrefs != null ? audioPrefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode newMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (newMode == null) {
            if (playlist != null)
                newMode = playlist.shuffleMode;
            else if (audioService != null)
                newMode = audioService.getShuffleMode();
            else
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return newMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's playback state and current index. setupPlaylistAdapter scrolls back to listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == -1)
                topItem = 0;
            SharedPreferences audioPrefs = getPreferences(Context.MODE_PRIVATE);
            if (audioPrefs != null) {
                SharedPreferences.Editor editor = audioPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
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
     * True only when both the service and the playlist are present and the service's playlist is
     * the same as this one according to Playlist.isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                ? android.provider.Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Otherwise a phone type of NONE
     * means there is no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * If the refresh menu item exists, its action view is expanded now and refreshAnimating stays
     * false. If the menu is not built yet, refreshAnimating=true asks onCreateOptionsMenu to start
     * the animation later.
     */
    private void startRefreshAnimation() {
        boolean start = true;
        if (refreshItem != null) {
            start = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        refreshAnimating = start;
    }

    private void stopRefreshAnimation() {
        // Collapses the action view when the item exists, and clears the deferred request in every
        // case.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list does not match this screen's previous playlist, the new
                // one is handed over only if the service's list is the same playlist as it;
                // otherwise the method returns and the service keeps its own list. When it does
                // match, no index is transferred, only the playback state.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // Reuses the service's index when it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first by item and
                    // then by URI. Example: a service at index 4 holding the current track gives
                    // index 4; if that track moved to row 7 in the new list, indexOf finds 7. A
                    // result of -1 leaves the new list's index untouched.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list takes over the service's playback state, so its stored state
                // matches the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist also reaches this point and simply adopts the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id is the action: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. An
        // invalid position gets no entries.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Track info is offered only when the row has an item. The sound and share entries
                // are added even when it has none.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry also needs telephony, matching the check in setAsSound.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. If the user granted the setting,
        // the stored request resumes at the storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                    setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport controls. Play, pause and stop go to the service. Previous and next go to the
     * service when it plays this playlist; otherwise they only move the local selection and redraw
     * the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and asks for its current index, or for 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles based on the stored mode: SEQUENTIAL becomes SHUFFLE, and anything else
            // becomes SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
            // mode counts as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
        }
    }

    /**
     * The item id carries the track position and the group id carries the action. handled starts
     * true, so a known group reports the event as handled even when its action is skipped. An id
     * of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int trackNdx = item.getItemId();
        if (trackNdx != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Sound groups 1 to 3 first make sure writing system settings is allowed, then
                    // continue to the storage-permission step, with the track position passed as
                    // the second argument.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, trackNdx);
                            handled = true;
                        } else {
                            requestWriteSettingsPermission(1, trackNdx);
                            handled = true;
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, trackNdx);
                            handled = true;
                        } else {
                            requestWriteSettingsPermission(2, trackNdx);
                            handled = true;
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, trackNdx);
                            handled = true;
                        } else {
                            requestWriteSettingsPermission(3, trackNdx);
                            handled = true;
                        }
                    }
                    break;
                case 4:
                    // Shares buildNowPlayingText for the row through ACTION_SEND as plain text. A
                    // missing playlist or item shows a toast instead.
                    if (shareEnabled) {
                        Toast toast;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackNdx);
                            if (trackItem != null) {
                                String trackInfo = buildNowPlayingText(trackItem);
                                if (trackInfo.length() == 0)
                                    trackInfo = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameRes));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        android.widget.Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            toast = Toast.makeText(this, R.string.error_no_playlist,
                                    android.widget.Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            handled = true;
                        }
                    }
                    break;
                // Track info: the item is parked in pendingTrackItem and progress dialog 3 is
                // shown. onPrepareDialog for id 3 starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackNdx);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download, then play. It builds a service PendingIntent that plays this track
                // with the playlist id, manager prefix and title, plus a nested PendingIntent that
                // reloads the saved playlist. These go to the cache service, or, when it is not
                // bound, into a DOWNLOAD intent with AUTOPLAY set. Live streams and items that
                // cannot be downloaded are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackNdx);
                        if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                            // Separate request codes keep the two PendingIntents apart. The system
                            // treats PendingIntents for equal intents with the same code as one,
                            // and extras are not part of that comparison.
                            int requestCode = IdGenerator.next();
                            Intent playSongIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playSongIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackNdx);
                            playSongIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                playSongIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
                                        playlist.id);
                            String plmPrefix = Radio257272_PlaylistManager.getPackagePrefix();
                            playSongIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", plmPrefix);
                            String nowPlayingText = trackItem.title;
                            // The TITLE extra is added only for a non-empty title.
                            if ((nowPlayingText != null) && (!nowPlayingText.isEmpty()))
                                playSongIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", nowPlayingText);
                            Intent loadPlaylistIntent = Radio257272_PlaylistManager.createLoadIntent(this, "Radio257272_playlist.json");
                            PendingIntent loadPlaylistOp = PendingIntent.getService(this, IdGenerator.next(),
                                    loadPlaylistIntent, 0);
                            playSongIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistOp);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    playSongIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        android.widget.Toast.LENGTH_LONG).show();
                            }
                            handled = true;
                        }
                    }
                    break;
                // Download only, with AUTOPLAY false when the request is sent as an intent.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackNdx);
                        if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri);
                                handled = true;
                            } else {
                                Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                startService(intent);
                                handled = true;
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem trackItem = playlist.getItem(trackNdx);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                            handled = true;
                        }
                    }
                    break;
                // Both groups play the row.
                case 14:
                case 15:
                    playTrack(trackNdx);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service is on, and they turn off the service's auto-play first.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackNdx))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this,
                                    audioService.getClass());
                            startService(intent);
                            handled = true;
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackNdx))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            handled = true;
                        }
                    }
                    break;
                // Resets the track to its start. For the service's current track, both the service
                // position and the cached progress are reset; for other rows only the cached
                // progress is, which needs the cache service. Rows are redrawn when something was
                // reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentPlaylist = false;
                        boolean doRefresh = false;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackNdx)))
                            isCurrentPlaylist = true;
                        if (isCurrentPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(trackNdx), 0);
                            doRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackNdx), 0);
                            doRefresh = true;
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        handled = true;
                    }
                    break;
                // Deletes the cached copy of the row's file, either directly or through a DELETE
                // intent when the cache service is not bound. A missing item exits the switch.
                case 19: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackNdx);
                        if (trackItem == null)
                            break;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(trackItem.uri);
                            handled = true;
                        } else {
                            Intent intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                            handled = true;
                        }
                    }
                }
                break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen: inflates the radio controls into the stub, wires the buttons and the
     * list, and restores the saved dialog and refresh state. It then gets a playlist, either
     * asynchronously from the manager or built directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257272_activity_title);
        boolean showingTrackInfo = false;
        boolean startedFromNotification = false;
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the inflated layout declares instead of giving it the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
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
        // Used immediately without a null check, so the layout has to provide R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }
        if (savedInstanceState != null) {
            // A saved pending item means a fetch was under way, so the local showingTrackInfo
            // turns true. Together with the field, it decides the load age below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
            if (pendingTrackItem != null)
                showingTrackInfo = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh launch, so a rotation does not
            // restart playback. autoPlayOnLoad likewise needs a fresh start that was not opened
            // from the notification.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = (savedInstanceState == null) && (!startedFromNotification);
        boolean fileExists = Radio257272_PlaylistManager.isLoading(this);
        // When the manager reports no load in progress, a playlist is obtained now. Expandable
        // resources go through a file load; others are built synchronously.
        if (!fileExists) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257272_track_types,
                    R.array.Radio257272_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load age is 86400000 ms (one day) normally, and 0 when the track-info dialog
                // was open or its info was being fetched.
                loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
            } else {
                // Resources that cannot be expanded are turned into a Playlist on the spot and the
                // adapter is set up at once, so no broadcast is awaited.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257272/radio_playlist_964542_661033_257272";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                        R.array.Radio257272_track_files,
                        R.array.Radio257272_track_titles,
                        R.array.Radio257272_track_descriptions,
                        R.array.Radio257272_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                setupPlaylistAdapter();
            }
        } else {
            // A load is already running, and its broadcast will deliver the playlist. On a fresh
            // start the refresh flags are recomputed; if the manager is expanding, the animation
            // is shown.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257272_track_types,
                        R.array.Radio257272_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio257272_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content ad is loaded into contentAdLayout here and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, adLayout);
        Display defaultDisplay = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to derive colours from the theme until the swatch callback
        // supplies them.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown while track info is fetched; cancelling it
        // cancels the task and forgets the item. Dialog 2 is the info view, and its inflated view
        // is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A running task is cancelled and the dialog removed. With no task, the
                        // dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or cancel clears showingTrackInfo, so
                                // onPrepareDialog stops filling the dialog and the saved instance
                                // state records it as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned as an action when shareMenuVisible is set; otherwise it is removed.
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action is needed. A refresh requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled, and the pending item and service reference are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.share:
                String listeningToText = "";
                // The share text prefers the service's current track: the now-playing text, unless
                // it is the no-track string, plus the shareable URI. Next comes the playlist's
                // current item, and last a listening_to line with the app name.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String currentTrack = audioService.getNowPlayingText();
                    if ((currentTrack != null) && (currentTrack.length() > 0) && (!currentTrack.equals(getString(R.string.no_track))))
                        listeningToText = getString(R.string.listening_to, currentTrack);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (listeningToText.length() > 0)
                            listeningToText += " ";
                        listeningToText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    listeningToText = buildNowPlayingText(trackItem);
                }
                if (listeningToText.length() == 0)
                    listeningToText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
            }
            handled = true;
            break;
            case R.id.refresh:
                // Refresh saves the scroll position and rebuilds from resources; the result
                // arrives as PLAYLIST_EXPANDED.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        android.widget.Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle choices apply the mode without a toast.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they fall through to super.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    handled = true;
                }
                break;
        }
        if (shuffleMode != null)
            setPlaylistMode(shuffleMode, null);
        if (repeatMode != null)
            setRepeatMode(repeatMode, null);
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        if (handled)
            return true;
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback index are saved on every pause so setupPlaylistAdapter
        // can restore them.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields each time it is shown. The artist, album,
        // year, listener and description sections are hidden, along with their heading and
        // divider, when their text is empty.
        switch (id) {
            case 2:
                if (!showingTrackInfo)
                    return;
                if (trackInfoView == null)
                    return;
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
                View line = (View)trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = (View)trackInfoView.findViewById(R.id.album_heading);
                line = (View)trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = (View)trackInfoView.findViewById(R.id.year_heading);
                line = (View)trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                heading = (View)trackInfoView.findViewById(R.id.description_heading);
                line = (View)trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the description has been laid
                            // out. A ScrollView clamps scrollTo to its child's size, which is
                            // still zero before layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                break;
            // Dialog 3 starts the fetch for pendingTrackItem. Live streams use StreamInfoTask,
            // unless the URI failed before, in which case the dialog opens at once with the title
            // only. Assets use AssetMetadataTask on a file descriptor, and other items use
            // RemoteMetadataTask. Without a pending item the progress dialog is removed.
            case 3:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoListener streamListener = new StreamInfoListener(this, trackItem);
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{
                                    trackItem.uri
                            });
                        } else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                        break;
                    }
                    pendingTrackItem = trackItem;
                    final TrackInfoListener listener = new TrackInfoListener(this,
                            trackItem);
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String path = uri;
                            // The asset path is the playlist folder plus the URI: folder radio and
                            // URI a.mp3 give radio/a.mp3. An empty or missing folder uses the URI
                            // alone.
                            if ((assetFolder != null) && (!"".equals(assetFolder)))
                                path = assetFolder + "/" + uri;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog still opens with the
                            // title and description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{
                                trackItem.uri
                        });
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 continue with the stored track position once storage permission is granted;
        // a denial drops the request. The pending fields are cleared for every code.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the user returns to the screen, an expandable playlist is refreshed according to
        // the manager's last status: EXPANDED re-expands, and SAVED reloads the file if it is
        // under a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257272_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000);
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
        // Set while state is retained across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when it is set, and onCreate reads its absence as null.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // The scroll offset is read from the live view, so the description reopens where
                // it was.
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // A bind is attempted only when the activity is neither bound nor in the middle of
        // binding; playTrack also sets serviceBinding when it binds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START",
                    null, this, AudioService.class);
            // Bound with BIND_AUTO_CREATE and PLAYER_TYPE 3, the same value written to
            // audioService.playerType elsewhere.
            audioIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection,
                    android.content.Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so they get only in-process broadcasts. The
        // null checks skip registering a receiver that is still registered.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Refreshes the controls now if the service is already bound; otherwise onServiceConnected
        // does it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is busy saving or expanding.
        if (playlistExpandable) {
            if (!Radio257272_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        // The cache scan is cancelled, the service unbound, the receivers removed, and the cached
        // title view and seek bar dropped; onStart and the lazy lookups restore them.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarThemeValue) {
        // -1 means no swatch; any other value becomes the background of the control bar.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(swatchColor);
        }
        applyToolbarTheme(toolbarThemeValue);
    }

    /**
     * Refreshes the controls only when the service is on this playlist. The title is set only when
     * trackTitleView is null, which playTrack and onStop arrange. progressUpdater is scheduled
     * while the service plays.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null)
                            currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257272.PlaylistManager.action.SAVE",
                null, this, Radio257272_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257272_playlist.json");
        // The playlist reaches the manager through its static slot, not the intent, and is placed
        // there before the save request starts.
        Radio257272_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder exposes the service through serviceRef.get(), which can return null; the
            // null checks below cover that case.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
                if ((isPlayingCurrentPlaylist) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Reconciles the playlists. A missing or empty service list receives this one. When
            // the service holds the same playlist, its instance is adopted so the screen and the
            // service share one object, and the adapter is pointed at it.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            ((PlaylistAdapter)adapter).setPlaylist(playlist);
                    }
                }
                // Auto-play is allowed when the service is stopped, or paused on another playlist.
                // A pending track index takes priority over the load-time auto-play, and both are
                // consumed here.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // After connecting, the cache service switches to the audio_cache.dat store and
            // prefetches this station's cache file.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257272_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    // Radio257272$15 and Radio257272$16 written out; other stations have classes of these names.
    static final class StreamInfoListener implements StreamInfoTask.ResultListener {
        final Radio257272 owner;
        final AudioItem item;

        StreamInfoListener(Radio257272 owner, AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onError(String uri, int code) {
            // Codes -3 and -1 record the URI as failed, so later requests for this stream skip the
            // fetch; other codes leave it open to retry.
            if(code == -3 || code == -1) {
                this.owner.lastBadHtml = uri;
            }
        }

        @Override
        public final void onResult(StreamInfo loadResult) {
            // The result goes to showTrackInfo, which does its UI work through uiHandler.
            this.owner.showTrackInfo(this.item, loadResult);
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {
        final Radio257272 owner;
        final AudioItem item;

        TrackInfoListener(Radio257272 owner, AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dismisses progress dialog 3 and fills the fields from the item and its metadata,
            // using blanks when none came back. It then clears the listener info and pending state
            // and shows dialog 2.
            this.owner.removeDialog(3);
            this.owner.trackInfoTask = null;
            this.owner.trackInfoTitle = this.item.title;
            if(trackInfo != null) {
                this.owner.trackInfoArtist = trackInfo.artist;
                this.owner.trackInfoAlbum = trackInfo.album;
                this.owner.trackInfoYear = trackInfo.year;
            }
            else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.pendingTrackItem = null;
            this.owner.showDialog(2);
        }
    }
}
