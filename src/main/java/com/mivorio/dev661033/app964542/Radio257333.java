/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it action intents while redrawing the controls from the local broadcasts
 * the service sends back. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by the Radio257333_PlaylistManager service. That service hands
 * the result back through its static last-playlist slot plus a broadcast, which
 * PlaylistManagerReceiver turns into the screen's playlist. Service binding and the three
 * receivers are set up in onStart and torn down in onStop, and the bound service, the playlist and
 * the lazily looked-up views are shared by receivers, click handlers, dialogs and timers. Row
 * context menus lead to sharing, a track-info dialog filled by background metadata tasks, cache
 * downloads, and setting a track as ringtone, notification or alarm sound after a write-settings
 * and storage permission flow.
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
 * Radio player
 *
 * Features:
 *      playlist
 *      controller with play/pause/stop buttons
 *      play, pause and stop functions
 *      detects external playback and updates UI
 */
public class Radio257333 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    
    /**
     * Receiver for cache-service broadcasts; its onReceive does nothing with the intent it is
     * given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Registered on the LocalBroadcastManager in onStart and unregistered in onStop, so it only
     * updates the controls while the activity is started. It turns the service's state, position,
     * now-playing text and error broadcasts into changes of the title, time text, seek bar,
     * play/pause buttons and pause blinker.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Drops every broadcast unless the service is bound, this screen has a playlist, and
            // the service is playing a playlist that isSameAs this one, so playback of some other
            // playlist leaves these controls untouched.
            if (!isPlayingCurrentPlaylist())
                return;
            
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlaybackState constant:
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                
                switch (state) {
                    // Preparing a new track: the title is taken straight from the service, the
                    // pause button is shown ahead of actual playback, and the time display is
                    // reset to 0:00 with the seek bar at 0.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            // The blinker may have stopped while the time view was INVISIBLE
                            // mid-blink, so the view is forced visible again after stopping it.
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Paused: play is shown instead of pause, and the blinker starts flashing the
                    // time view to mark the paused position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Playing:
                        // refreshPlaybackUi also schedules progressUpdater one second later while
                        // the service reports playing, which is what keeps the time text moving
                        // after a resume.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast arriving after a restart
                        // looks the view up again before resetting it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // statusText is whatever setTrackTitle last showed; a real track title is
                        // cleared on stop, while the no_track placeholder is left in place.
                        // Clearing also sets statusText to "".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                
                // show play state in list
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                // Every handled state change redraws all rows so each row can show whether it is
                // the playing, paused or stopped item.
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position as an int (0 when the extra is missing);
                // it moves the seek bar when one is cached and always reformats the time text
                // through TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Otherwise, while the service
                // is Stopped and a status other than no_track is shown (for example an error
                // message from the ERROR branch), the incoming text is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    // if we have a status, ignore the now playing text while stopped, so status stays visible
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                // An error broadcast puts its message into the title slot, which also makes it the
                // statusText saved across recreation; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop; both branches of onReceive are empty.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }
        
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
     * Receives the playlist manager's results for the LOAD, EXPAND and SAVE requests this activity
     * starts, and swaps the returned playlist into the screen and, when appropriate, into the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist yet
                // or is playing one that isSameAs the old screen playlist, so the new copy should
                // take over in the service.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                
                // A loaded playlist always starts with repeat OFF and with the shuffle mode
                // resolved by getShuffleMode (saved preference first).
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // The manager passes the playlist through its static last-playlist slot, not
                // through the broadcast intent; a null result leaves the current playlist and list
                // untouched.
                Playlist newPlaylist = Radio257333_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist has just been set to newPlaylist, so applyPlaylistFromManager
                    // compares the service's playlist with the new object; it also hands the
                    // playlist to the service whenever one is bound.
                    applyPlaylistFromManager(playlist);
                    refreshTrackList();
                    
                    // Writes the loaded playlist back through the manager to
                    // Radio257333_playlist.json, which refreshes the saved copy used by later
                    // loads.
                    savePlaylist();
                    
                    // if playing, make the service use this playlist
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    // Redraws title, time and buttons from the service now that the screen may be
                    // pointing at the service's playlist.
                    refreshPlaybackUi();
                    
                    // if paused, turn on blinker
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from resources; the
                // manager answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without saving (the expand request
                // already asks the manager to save after expanding) and without a playback UI
                // refresh.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Radio257333_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromManager(playlist);
                    refreshTrackList();
                    
                    // if playing, make the service use this playlist
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                // Runs even when the manager returned no playlist, so the refresh spinner started
                // by expandPlaylist stops in every PLAYLIST_EXPANDED case.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name parsed with valueOf; only
                // ERROR_EXPANDING needs action here, because only expansion started the refresh
                // spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Updates cache states based on current playback states
     * Downloads queued items
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * doInBackground reads playlist, audioService, audioCacheService and recyclerView through
         * this reference, so it must be assigned before execute.
         */
        Radio257333 owner;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever any cache flag or status is changed, so onPostExecute only redraws the
            // list when something actually changed.
            boolean updateUi = false;
            
            // Nothing is checked unless both the screen playlist and the cache service are
            // available; the result is then false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // get prefs
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueuedEnabled = CacheSettings.isDownloadEnabled();
                
                if (owner.audioService != null) {
                    // When the service plays another playlist, a placeholder from
                    // AudioItem.empty() stands in for the current item, and
                    // isPlayingCurrentPlaylist being false also blocks the play-state branch
                    // further down.
                    boolean isPlayingCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlayingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = owner.playlist.size();
                    // isCancelled is tested before every item, so cancel(true) from onStop ends
                    // the scan between items rather than after the whole playlist.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentAudioItem);
                            
                            // Only entries the cache service already knows as downloaded are
                            // reconciled; other items go straight to the play-state update below.
                            if (owner.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                
                                // A cached flag is cleared when the file cannot be found; because
                                // fileExists stays false while caching is disabled or the file
                                // name is empty, turning caching off clears the flag of every such
                                // entry on the next scan.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cachingEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = owner.audioCacheService.getCachePath(cacheItem.fileName);
                                        if (new File(cachePath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    
                                    // check that file exists
                                    if (!fileExists) {
                                        owner.audioCacheService.setFlag(url, false);
                                        updateUi = true;
                                    }
                                }
                                else {
                                    // A DOWNLOADED entry without the cached flag is settled either
                                    // way: the flag is set if the file is present, otherwise the
                                    // state drops back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cachingEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cachePath = owner.audioCacheService.getCachePath(cacheItem.fileName);
                                            if (new File(cachePath).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        
                                        // check that file exists
                                        if (fileExists) {
                                            owner.audioCacheService.setFlag(url, true);
                                        }
                                        else {
                                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updateUi = true;
                                    }
                                }
                                
                                // Queued downloads and stale play indicators are handled from the
                                // state held by the CacheItem fetched at the top of this item's
                                // checks.
                                CacheItem.CacheState currentCacheState = cacheItem.state;
                                
                                // With auto-download on, a queued entry starts downloading only if
                                // the item is downloadable and not a live stream.
                                if (autoQueuedEnabled && currentCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.audioCacheService.download(item.uri);
                                }
                                else if (currentCacheState == CacheItem.CacheState.PLAYING || currentCacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current item of this playlist is stale and is
                                    // turned into STOPPED.
                                    if (!isPlayingCurrentPlaylist || !isCurrent) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }
                            
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service; when the service is neither playing nor paused its
                            // status is left as it was.
                            if (isPlayingCurrentPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    updateUi = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file-existence reconciliation runs:
                    // no queued downloads start and no play-state marks change.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cachingEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = owner.audioCacheService.getCachePath(cacheItem.fileName);
                                        if (new File(cachePath).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    
                                    // check that file exists
                                    if (!fileExists) {
                                        owner.audioCacheService.setFlag(url, false);
                                        updateUi = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cachingEnabled && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String cachePath = owner.audioCacheService.getCachePath(cacheItem.fileName);
                                            if (new File(cachePath).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        
                                        // check that file exists
                                        if (fileExists) {
                                            owner.audioCacheService.setFlag(url, true);
                                        }
                                        else {
                                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updateUi = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // The untyped AsyncTask result carries the flag boxed as a Boolean for onPostExecute
            // to unbox.
            return new Boolean(updateUi);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateUi = (Boolean) result;
            // A cancelled task never touches the adapter; otherwise the list is redrawn only when
            // a cache entry changed and the RecyclerView still has an adapter.
            if (!isCancelled()) {
                if (updateUi && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    // requestCodes
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    /**
     * The three storage request codes double as the pending action: they are stored in
     * permissionRequestCode, sent to requestPermissions, and mapped back to a ringtone type in
     * onRequestPermissionsResult and applyWithStoragePermission. REQUEST_WRITE_SETTINGS is the
     * startActivityForResult code for the system write-settings screen.
     */
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    // dialog ids
    private static final int ID_TRACK_INFO = 2;
    
    // preference keys
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both preference keys live in getPlayerPreferences and store enum constant names, which are
     * read back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    
    /**
     * Static, so one checker is shared by every instance of this activity for the
     * isParentReachable test.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * -1 means not resolved yet. onCreate fills it with the string resource of the app name from AppInfo.
     */
    int appNameRes = -1;
    /**
     * Background colour from the last toolbar swatch, applied to the music_controls container.
     */
    private int toolbarColor;
    
    /**
     * Last text passed to setTrackTitle; saved as StatusText and shown again in onCreate, and
     * compared against the no_track string to decide whether a status message should stay visible.
     */
    private String statusText;
    
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy; most uses check it for
     * null first because broadcasts and clicks can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection when the cache service connects; CacheSyncTask and several
     * context-menu actions act on it directly when present and fall back to startService intents
     * when it is null.
     */
    private AudioCacheService audioCacheService;
    
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio257333.CacheSyncTask cacheSyncTask;
    
    /** Holds ringtone or notification sound temporarily while waiting for permission to write settings **/
    private int permissionRequestCode = -1;
    /**
     * Index of the row whose sound setting waits for a permission answer, paired with
     * permissionRequestCode; -1 in both means nothing is pending.
     */
    private int pendingItemIndex = -1;
    
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied
     * after the description is laid out; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Content of the track-info dialog, filled by showTrackInfo, read by onPrepareDialog, and
     * saved and restored across recreation.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Item whose metadata is being fetched while progress dialog 3 is up; it is saved as
     * GettingTrackInfo and cleared when the info arrives, fails or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup failed, so the next request for the same
     * stream skips the network and shows basic info. Being volatile, a write from one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be shown with content; both the OK button and
     * cancelling set it back to false.
     */
    boolean showingTrackInfo;
    
    /**
     * Decides whether the playlist comes from the playlist manager (load, expand, save) or is
     * built directly from resources; saved and restored with instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first place that has
     * both a playlist and a service consumes it.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when a configuration-change instance is retained and reset in onPause.
     */
    private boolean retainingInstance;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Views are looked up lazily and cached; onStop nulls seekBar and trackTitleView so they are
     * fetched again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * Title used when reporting this screen to analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257333_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    // settings
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService call while a bind is still pending; onStop resets both
     * flags after unbinding so the next onStart binds again.
     */
    private boolean serviceBindRequested = false;
    /**
     * These gates control both whether the ringtone, notification and alarm entries are added to
     * the row context menu and whether their handlers in onContextItemSelected act.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true, shareMenuEnabled = true;
    
    /**
     * Flipped by the blinker on each tick to alternate the time view between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it; used
     * to defer dialog removal and the track-info display.
     */
    private final Handler handler = new Handler();
    
    private Playlist playlist;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheBinding;
    
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track to start from the launching intent's AutoPlayTrack extra, taken only on a fresh start;
     * -1 means none, and it is reset to -1 once acted on.
     */
    private int autoPlayTrackIndex = -1;
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        // The player controls are not part of audio_main itself; onCreate inflates them into the
        // music_controls ViewStub.
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        // Checks reachability of the parent screen through the shared static checker.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings round trip is handled here; every result is also passed on to
        // the superclass.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Back from the system write-settings screen: if writing is now allowed, the
                // pending sound action stored by requestWriteSettingsThenSet continues through the
                // storage permission step; otherwise the pending pair is forgotten.
                if (canWriteSettings()) {
                    // redo the thing they wanted
                    if (permissionRequestCode != -1 && pendingItemIndex != -1)
                        applyWithStoragePermission(permissionRequestCode, pendingItemIndex);
                }
                else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int viewId = view.getId();
            
            // Play makes the service adopt this screen's playlist and then starts the PLAY action
            // at the playlist's current index, or index 0 when there is no playlist; nothing
            // happens before the service is bound.
            if (viewId == R.id.play) {
                if (audioService == null)
                    return;
                
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                
                startService(intent);
                
                getEventName();
                getActivityTitleForAnalytics();
            }
            else if (viewId == R.id.pause) {
                // Pause and stop are sent as service actions; the UI changes only when the
                // resulting state broadcast comes back to AudioServiceReceiver.
                if (audioService == null)
                    return;
                
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                
                startService(intent);
            }
            else if (viewId == R.id.stop) {
                if (audioService == null)
                    return;
                
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                
                startService(intent);
            }
            else if (viewId == R.id.prev) {
                // If the service is playing this playlist, the service moves back itself and
                // broadcasts the change; otherwise only the local selection moves and the rows are
                // redrawn, and without a playlist a toast explains the failure.
                if (isPlayingCurrentPlaylist()) {
                    // service is playing current playlist, so use intent
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
                else if (playlist != null) {
                    // service is playing a different playlist or is stopped, so update the playlist
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                // Mirrors prev: the service advances when it plays this playlist, otherwise the
                // local selection advances with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    // service is playing the current playlist, so use intent
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
                else if (playlist != null) {
                    // service is playing a different playlist or is stopped, so update the playlist
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap from SHUFFLE or any other
                // stored mode switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // currently off so turn it on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // currently on so turn it off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // cycle through OFF -> CURRENT song repeat -> ALL songs repeat
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                
                // A missing playlist or null repeat mode counts as OFF, so the first tap in that
                // case selects ONE_TRACK.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }
    
    @Override
    public void onItemClick(int listIndex) {
        // A negative position (for example no adapter position) is ignored.
        if (listIndex < 0)
            return;
        
        playTrackAt(listIndex);
        
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        // Each added entry carries the list index as its item id and the action as its group id,
        // which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share.
        if (playlist == null || !playlist.isValidIndex(listIndex))
            return;
        
        AudioItem item = playlist.getItem(listIndex);
        
        if (item != null) {
            menu.setHeaderTitle(item.title);
            
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        // The ringtone entry also needs a phone radio; hasTelephony returns false only when the
        // phone type is PHONE_TYPE_NONE.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item id is the list index set in onCreateItemContextMenu; id -1 marks an entry that
        // is not a row action and goes to the superclass.
        int selectedListIndex = item.getItemId();
        if (selectedListIndex == -1)
            return super.onContextItemSelected(item);
        
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Sound entries need WRITE_SETTINGS first: when it is already granted the
                // storage-permission step runs at once, otherwise the user is sent through the
                // system settings screen and onActivityResult resumes the action.
                if (ringtoneEnabled) {
                    // make sure we have permission
                    if (canWriteSettings())
                        applyWithStoragePermission(REQUEST_WRITE_STORAGE_RINGTONE, selectedListIndex);
                    else
                        requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_RINGTONE, selectedListIndex);
                    return true;
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    // make sure we have permission
                    if (canWriteSettings())
                        applyWithStoragePermission(REQUEST_WRITE_STORAGE_NOTIFICATION, selectedListIndex);
                    else
                        requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_NOTIFICATION, selectedListIndex);
                    return true;
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    // make sure we have permission
                    if (canWriteSettings())
                        applyWithStoragePermission(REQUEST_WRITE_STORAGE_ALARM, selectedListIndex);
                    else
                        requestWriteSettingsThenSet(REQUEST_WRITE_STORAGE_ALARM, selectedListIndex);
                    return true;
                }
                break;
            case 4:
                // Sharing builds text from the chosen row (title, then artist, album and year in
                // brackets, then a shareable URI) and hands it to any ACTION_SEND text/plain
                // target.
                intent = null;
                if (shareEnabled) {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        AudioItem audioItem = playlist.getItem(selectedListIndex);
                        
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // if nowPlayingText still empty, use regular text message
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
            // metadata lookup for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedListIndex);
                    
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        
                        showDialog(3);
                    }
                }
                return true;
            // Download, then play: the PLAY intent carries the track index, playlist id, manager
            // prefix, optional title and a nested PendingIntent that reloads
            // Radio257333_playlist.json, and it is wrapped in a PendingIntent the cache service
            // fires when the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedListIndex);
                    
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Both PendingIntents get a fresh request code from IdGenerator, because
                        // Android matches PendingIntents whose intents differ only in extras and
                        // would otherwise reuse an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        
                        // intent that starts playback once the download is done
                        Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", selectedListIndex);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257333_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                        Intent loadIntent = Radio257333_PlaylistManager.buildLoadIntent(this, "Radio257333_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // same URI and autoplay PendingIntent.
                            if (audioCacheService != null) {
                                // do it now
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                // service needs to start
                                intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedListIndex);
                    
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay; the AUTOPLAY extra is false when the
                        // service must be started first.
                        if (audioCacheService != null) {
                            // do it now
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            // service needs to start
                            intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the menu event falls
                // through to the final return.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedListIndex);
                    
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Both play entries go through playTrackAt, which selects the row and starts the
                // service on it.
                playTrackAt(selectedListIndex);
                
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause the selected track
                // Pause and stop act only when the row is the current index of a playlist the
                // service is playing; autoplay is switched off first so the service does not
                // continue on its own.
                boolean isPlayingCurrentPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean playingSelectedItem = isPlayingCurrentPlaylist && playlist.isCurrentIndex(selectedListIndex);
                if (playingSelectedItem) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17: // stop the selected track
                isPlayingCurrentPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                playingSelectedItem = isPlayingCurrentPlaylist && playlist.isCurrentIndex(selectedListIndex);
                if (playingSelectedItem) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18: // reset playback position of the selected track
                // Resetting the position rewinds the service only for its current track; in both
                // cases the cache service's stored progress for that URI is set to 0 when the
                // cache service is bound.
                if (audioService != null && playlist != null) {
                    isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    playingSelectedItem = isPlayingCurrentPlaylist && playlist.isCurrentIndex(selectedListIndex);
                    boolean needUpdate = false;
                    if (playingSelectedItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(selectedListIndex), 0);
                        needUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selectedListIndex), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedListIndex);
                    
                    if (audioItem != null) {
                        // Deletes the cached file for the row, directly or by starting the cache
                        // service with a DELETE intent.
                        if (audioCacheService != null) {
                            // do it now
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            // service needs to start
                            intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        
        // Every listed group ends here even when its action was skipped, so only the default case
        // reports the event as unhandled.
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub must be inflated before the buttons are looked up, and
        // recyclerView must exist before any path calls refreshTrackList.
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257333_activity_title);
        
        // add player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        
        // The buttons are checked for null because a layout without them leaves the controls
        // unusable rather than crashing.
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
        
        // Not null-checked; onClick, playTrackAt and the receivers rely on this view existing
        // after onCreate.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        // use linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Resolved once; it stays resolved when the activity instance is reused.
        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes(this);
        
        // restore instance state here
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a metadata lookup was in progress, which lowers the
            // maximum age allowed when loading the saved playlist below.
            if (pendingItem != null)
                wasShowingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-shows a saved status message such as an error instead of leaving the title blank
            // after rotation.
            if (statusText != null)
                setTrackTitle(statusText);
            // A spinner that was running, or was waiting for the menu, is remembered so
            // onCreateOptionsMenu can start it again.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        boolean autoStart = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so rotation does not
            // restart playback; a start from the notification disables the default
            // play-from-first-track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoStart = intent.getBooleanExtra("fromNotification", false);
        }
        // Examples: fresh launch from a launcher gives true; launch from the notification or any
        // recreation with saved state gives false.
        shouldAutoPlay = savedInstanceState == null && !autoStart;
        
        // While the manager is still loading or expanding, its pending broadcast will deliver the
        // playlist, so no new request is made.
        if (!Radio257333_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257333_track_types, R.array.Radio257333_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // use the saved playlist only if it is younger than a day, unless showing track info
                long maxAge = (!wasShowingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // build playlist immediately
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio257333/radio_playlist_964542_661033_257333";
                pe = pe.withResources(this, R.array.Radio257333_track_files, R.array.Radio257333_track_titles, R.array.Radio257333_track_descriptions, R.array.Radio257333_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity class name, the same value expandPlaylist uses.
                pe.id = getClass().getName();
                playlist = pe.build();
                refreshTrackList();
            }
        }
        else {
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257333_track_types, R.array.Radio257333_track_files);
            // If an expansion is running the spinner is requested; updateRefreshProgress defers it
            // until the menu item exists.
            if (Radio257333_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // if enabled, get banner control and load ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Stores the current rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // set colors
        applyToolbarColor(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        // Managed dialogs: each id is created once and reused by showDialog until removeDialog
        // discards it; onPrepareDialog refreshes the content every time.
        switch (id) {
            case ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or cancel marks it as not showing,
                                // so it is not filled again or reported as showing in saved state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            
            case 3:
                // Progress dialog shown while a metadata task runs for pendingItem.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running task, forgets the item, and removes dialog
                        // 3 so the next request builds a fresh one and starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (shareMenuEnabled) {
            // With sharing on, the share action is always shown in the toolbar with the share
            // icon; otherwise it is removed from the menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // Only expandable playlists keep the refresh action; a spinner requested before the menu
        // existed is started now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (refreshSpinning) {
                updateRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // Stops a metadata task still running so it does not post into a destroyed activity; the
        // service itself is unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;
        
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // get position and save
                saveListState();
                // saveListState stores the scroll position first, so refreshTrackList can return
                // to it after the expanded playlist arrives.
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                // Shuffle items change the mode without a toast and leave handled false, so the
                // superclass also sees them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat items act only when a playlist exists; otherwise they are passed on as
                // unhandled.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.share:
                String nowPlayingText = "";
                
                // Sharing prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the current item's URI when it is shareable.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track)))
                            nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    
                    // if the current item is a link, append its URL
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText = nowPlayingText + " ";
                        nowPlayingText = nowPlayingText + streamItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // nothing playing, use selected track
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                
                // if nowPlayingText still empty, use regular text message
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                
                startActivity(intent);
                break;
            case R.id.stop:
                // The stop item sends the service's stop action when the service is bound.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Stores the list scroll position, playback state and current track whenever the screen
        // leaves the foreground.
        saveListState();
        
        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call, after onCreateDialog has built the dialog once.
        super.onPrepareDialog(id, dialog);
        
        TextView textView;
        final ScrollView scrollView;
        View viewHeading;
        View viewLine;
        
        switch (id) {
            case ID_TRACK_INFO:
                // Skipped unless there is info to show and the view from onCreateDialog exists, so
                // a restored dialog with nothing to show keeps its old content.
                if (!showingTrackInfo || trackInfoView == null)
                    break;
                
                // A missing title falls back to the track_has_no_title string instead of being
                // hidden like the other fields.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackTitle != null && trackTitle.length() > 0)
                        textView.setText(trackTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                
                // artist
                viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                viewLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                // album
                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)  {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                // year
                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                // shoutcast
                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                // description
                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        // The scroll is posted so it runs after the new description has been laid
                        // out, restoring the offset saved in onSaveInstanceState or the 0 set by
                        // showTrackInfo.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            case 3:
                // Dialog 3 starts the lookup for pendingItem; if there is none, for example after
                // the lookup was cancelled, the dialog is removed through the handler so removal
                // runs after this callback returns.
                final AudioItem selectedItem = pendingItem;
                
                if (selectedItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                
                // Live streams are queried for stream info unless this URI is the one whose last
                // lookup failed; success clears lastBadHtml and failure records the URI, so a
                // second request for a failing stream shows basic info at once.
                if (selectedItem.type.isLiveStream()) {
                    if (isNewBadHtml(selectedItem.uri)) {
                        pendingItem = selectedItem;
                        
                        TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                lastBadHtml = null;
                                showTrackInfo(selectedItem, streamInfo);
                            }
                            
                            public void handleTrackInfoError(String errorMessage) {
                                lastBadHtml = selectedItem.uri;
                                showTrackInfo(selectedItem, null);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(selectedItem.uri);
                    }
                    else {
                        // StreamInfo.empty() makes showTrackInfo use only the item's title and
                        // description.
                        showTrackInfo(selectedItem, StreamInfo.empty());
                    }
                }
                else {
                    pendingItem = selectedItem;
                    
                    TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                        @Override
                        public void onTrackInfo(StreamInfo streamInfo) {
                            showTrackInfo(selectedItem, streamInfo);
                        }
                        
                        public void handleTrackInfoError(String errorMessage) {
                            showTrackInfo(selectedItem, null);
                        }
                    };
                    
                    // Assets are opened from the playlist folder when one is set: folder "radio"
                    // and URI "a.mp3" give the asset path "radio/a.mp3".
                    if (selectedItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetMetadataTask;
                        try {
                            String path = selectedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            // If openFd fails, the task and pending item are dropped and, on the
                            // handler, the progress dialog is removed and basic info from the item
                            // is shown.
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetMetadataTask.execute(fd);
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(selectedItem, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other items have their metadata read from the URI by RemoteMetadataTask;
                        // both tasks report through the listener to showTrackInfo.
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(selectedItem.uri);
                    }
                }
                break;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Whether the refresh action stays in the options menu; it is true for expandable playlists
     * and is saved with instance state.
     */
    private boolean needRefreshAction;
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Uses pendingItemIndex stored before the request; a denied or cancelled request leaves
        // the sound unchanged.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // The pending pair is cleared after any permission answer, including ones handled by the
        // superclass.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Returning to a stopped screen re-syncs an expandable playlist with the manager's last
        // result: EXPANDED triggers a new expansion, SAVED a load with a maximum age of
        // 1000*60*60*24 = 86400000 ms.
        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus playlistStatus = Radio257333_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        
        // save state
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // get prefs
        playbackMode = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBindRequested) {
            // The START intent both names the service and carries player type 3; BIND_AUTO_CREATE
            // creates the service if needed, and audioConnection then takes over the playlist
            // hand-over and autoplay.
            serviceBindRequested = true;
            // start the service if it doesn't exist
            final Intent startIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // register event receiver
        if (audioServiceReceiver == null) {
            // Receivers are created only when null, and onStop nulls them after unregistering, so
            // each start registers exactly one instance of each.
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create the AudioServiceReceiver
            audioServiceReceiver = new AudioServiceReceiver();
            // register AudioServiceReceiver with the filters
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // register ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // register playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // refresh player UI
        refreshPlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // An expandable playlist is saved on stop unless the manager is itself saving or
        // expanding, which would write the file anyway.
        boolean shouldSave = playlistExpandable && !Radio257333_PlaylistManager.isSavingOrExpanding(this);
        // save playlist
        if (shouldSave)
            savePlaylist();
        
        // A running cache scan is cancelled so it does not post results into a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinding resets both flags so the next onStart binds again; the receivers are removed
        // so no broadcast updates a stopped screen.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Dropping the cached views makes the next update look them up again after a restart.
        trackTitleView = null;
        
        if (seekBar != null) {
            seekBar = null;
        }
        
        // A spinner still running stops; a pending spinner request is forgotten.
        stopRefreshProgress();
    }
    
    /**
     * Called when palette is generated or setting changed
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // A bgColor of -1 leaves the controls background unchanged; the title colour is applied in
        // every case.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null)
                v.setBackgroundColor(toolbarColor);
        }
        
        applyToolbarColor(titleColor);
    }
    
    private int toolbarIconColor = -536870913;
    private int toolbarTint = -536870913;
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    
    private boolean canWriteSettings() {
        // canWrite is only available (and needed) from API 23 (M)
        boolean canWrite = true;
        // Below API 23 (M) there is no WRITE_SETTINGS grant to check, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        
        return canWrite;
    }
    
    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE means no
        // telephony.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        
        return hasTelephony;
    }
    
    /**
     * Refresh menu item, set in onCreateOptionsMenu and cleared there when the refresh action is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a spinner was requested before the menu item existed; onCreateOptionsMenu starts
     * it and the value is saved with instance state.
     */
    private boolean refreshSpinning;
    
    private void updateRefreshProgress() {
        // Expands the refresh item's action view as the spinner when the item exists; otherwise
        // records the request for onCreateOptionsMenu.
        boolean handled = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            handled = true;
        }
        // start it once the menu item is ready
        if (!handled)
            refreshSpinning = true;
        else
            refreshSpinning = false;
    }
    
    private void stopRefreshProgress() {
        // Collapses the spinner if the item exists and cancels any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }
    
    private void refreshPlaybackUi() {
        // Does nothing unless the service is bound and playing this screen's playlist, so controls
        // for another playlist are left as they are.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when no title view is cached, which is
                // the case after onStop or playTrackAt.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                
                int currentPosition = audioService.getPosition();
                // A position of -1 means unknown and shows 0:00; for example 65000 becomes
                // TimeFormatter's text for that position.
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                
                // start updating
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // progressUpdater reschedules itself every second for as long as the service
                    // keeps playing.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing this screen's playlist; the play button gets
        // the opposite visibility, so one of the two is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
    
    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0; the playback state name and
            // current track are stored too when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    private void savePlaylist() {
        // The manager saves the playlist placed in its static slot under Radio257333_playlist.json
        // and answers with PLAYLIST_SAVED or an ERROR status.
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.action.SAVE", null, this, Radio257333_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257333_playlist.json");
        
        // copy info to manager and save
        Radio257333_PlaylistManager.setLastPlaylist(playlist);
        
        startService(intent);
    }
    
    private void expandPlaylist() {
        // Expansion seeds the manager with a template playlist carrying the path, modes and
        // class-name id, passes the four resource array ids, and asks for a save afterwards; the
        // manager answers with PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257333_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio257333/radio_playlist_964542_661033_257333";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();
        
        Radio257333_PlaylistManager.setLastPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257333_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257333_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257333_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257333_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257333_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or until onStop.
        updateRefreshProgress();
    }
    
    /**
     * Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)",
     * followed by " " and the URI when hasShareableUri is true; without a title the URI alone is
     * used. The result is formatted into listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        
        if (item != null) {
            String audioTitle = item.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                nowPlayingText = audioTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistFound = artist != null && artist.length() > 0;
                boolean albumFound = album != null && album.length() > 0;
                boolean yearFound = year != null && year.length() > 0;
                
                if (artistFound || albumFound || yearFound) {
                    nowPlayingText = nowPlayingText + " (";
                    
                    if (artistFound) {
                        nowPlayingText = nowPlayingText + artist;
                        if (albumFound)
                            nowPlayingText = nowPlayingText + ", " + album;
                        if (yearFound)
                            nowPlayingText = nowPlayingText + ", " + year;
                    }
                    else if (albumFound) {
                        nowPlayingText = nowPlayingText + album;
                        if (yearFound)
                            nowPlayingText = nowPlayingText + ", " + year;
                    }
                    else if (yearFound) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    
                    nowPlayingText = nowPlayingText + ")";
                }
                
                // if link, append full URL
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText = nowPlayingText + " ";
                    nowPlayingText = nowPlayingText + item.uri;
                }
            }
            else {
                // if no title, use file URL
                if (item.uri != null && item.uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        
        return getString(R.string.listening_to, nowPlayingText);
    }
    
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The mode goes to both the screen's playlist and the service's playlist, which can be
        // different objects, and is persisted so getShuffleMode returns it on later loads.
        if (playlist != null)
            playlist.shuffleMode = mode;
        
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null)
            playingPlaylist.shuffleMode = mode;
        
        // save prefs
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        
        // display toast
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Repeat goes through the service's own setter rather than its playlist field, then to the
        // screen playlist and the preferences.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.repeatMode = mode;
        
        // save prefs
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        
        // display toast
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    
    private void refreshTrackList() {
        // The adapter is created once and then only given the new playlist, keeping its listeners.
        if (recyclerView == null)
            return;
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257333));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        // restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        // Autoplay needs both a playlist and a service; when the service is not bound yet,
        // onServiceConnected makes the same decision later.
        if (playlist != null && audioService != null) {
            // An explicit track starts only if the service is stopped, or paused on another
            // playlist; the index is consumed either way so it plays at most once.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // start if the service is stopped, or paused on another playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(autoPlayTrackIndex);
                // Without either autoplay request the method returns before shouldAutoPlay is
                // touched.
                autoPlayTrackIndex = -1;
            }
            else if (shouldAutoPlay) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // start if the service is stopped, or paused on another playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(0);
            }
            else
                return;
            shouldAutoPlay = false;
        }
    }
    
    /**
     * The selection changes even when nothing can be played, so the list reflects the tap.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            // set UI
            playlist.setCurrentIndex(listIndex);
        }
        
        // The item is looked up through the adapter, so playback starts only for an index the
        // adapter can resolve and only with a bound service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(listIndex) : null;
        if (selectedItem != null && audioService != null) {
            // set service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is switched off so the service plays the chosen track rather than
            // continuing on its own.
            audioService.setAutoPlay(false);
            // send intent
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", listIndex);
            startService(intent);
            
            // Because the cached view is cleared, the refreshPlaybackUi call below rewrites the
            // title from the service.
            trackTitleView = null; // don't set UI here but wait for broadcast
            
            // If the service is not bound yet, it is bound with the same play intent and
            // onServiceConnected redraws the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }
    
    /**
     * Binding callback that stores the service, redraws the controls, and settles which playlist
     * object the screen and the service share.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // get service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            
            refreshPlaybackUi();
            
            // enable blinker
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            
            // give the service this playlist, or take over the service's matching playlist
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist; a service already holding the same playlist
                // is kept, and the screen adopts the service's object so both share one current
                // index and state; a different playlist in the service is left alone.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }
                
                // The same autoplay rule as refreshTrackList: start only when the service is
                // stopped or paused on another playlist; both requests are consumed here.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist))
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist))
                        playTrackAt(0);
                    shouldAutoPlay = false;
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * Cache-service binding; on connect the service switches to audio_cache.dat and prefetches
     * this screen's Radio257333_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257333_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
    
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, the screen has a playlist, and the service's
        // playlist isSameAs it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Each tick flips the time view between visible and invisible, making the paused position
     * flash; stopping the blinker can leave the view invisible, which is why callers set VISIBLE
     * afterwards.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    
    private SharedPreferences getPlayerPreferences() {
        // Player preferences are kept in their own named file, separate from the activity-private
        // preferences that hold the list state.
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        // Order of precedence: saved preference, then the screen playlist's mode, then the
        // service's mode, then SEQUENTIAL. A stored value that is not a ShuffleMode name makes
        // valueOf throw.
        String savedShuffleMode = getPlayerPreferences().getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = savedShuffleMode != null ? Playlist.ShuffleMode.valueOf(savedShuffleMode) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    private String getSoundTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their display names; any other value throws
        // IllegalArgumentException.
        int stringResId;
        
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString(stringResId);
    }
    
    private void showToast(String text) {
        // One Toast is reused, so a new message replaces the text of the same instance instead of
        // creating another toast.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    private Toast toast = null;
    
    private void applyToolbarColor(int color) {
        // -1 means take the primary colour of the theme named by the toolbar_theme attribute; when
        // that attribute is unset the previous icon colour is kept.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, toolbarTheme));
            }
        }
        else
            toolbarIconColor = color;
        
        // toolbarTint defaults to the icon colour and becomes the theme's accent colour when a
        // toolbar theme is set; the buttons and texts below use toolbarIconColor.
        toolbarTint = toolbarIconColor;
        int explicitToolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (explicitToolbarTheme != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, explicitToolbarTheme), toolbarIconColor);
        }
        // apply to controller buttons
        ImageView controllerButton = (ImageView) findViewById(R.id.play);
        if (controllerButton != null)
            controllerButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        controllerButton = (ImageView) findViewById(R.id.pause);
        if (controllerButton != null)
            controllerButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(toolbarIconColor);
        titleText = (TextView) findViewById(R.id.time_current);
        if (titleText != null)
            titleText.setTextColor(toolbarIconColor);
        controllerButton = (ImageView) findViewById(R.id.stop);
        if (controllerButton != null)
            controllerButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Checks run in order: external storage mounted, playlist present, valid index, item found,
     * not a live stream, and for ringtones a phone radio; only then is SetRingtoneService started
     * with the item, the playlist folder and the type.
     */
    private void setItemAsSound(int itemIndex, final int ringtoneType) {
        // make sure storage is mounted
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver fall back to expansion.
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257333.PlaylistManager.action.LOAD", null, this, Radio257333_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257333_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    private void applyPlaylistFromManager(Playlist p) {
        // Callers have already assigned playlist = p, so the matches check compares the service's
        // playlist with p itself.
        if (audioService != null && p != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service plays a playlist that is the same as p but does not match it,
                // the service's current track is carried over into p.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(p))
                        return;
                    
                    // keep the service's current track selected in the loaded playlist
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = p.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // try track path instead
                                currentIndex = p.indexOfUri(currentItem.uri);
                            }
                        }
                        else currentIndex = -1;
                    }
                    
                    if (p.isValidIndex(currentIndex)) {
                        p.setCurrentIndex(currentIndex);
                    }
                }
                // Whenever the service has a playlist, p takes over the service's playback state
                // so rows draw the right indicator.
                p.playbackState = audioService.getState();
            }
            
            // The service always ends up playing from p when both are present.
            audioService.setPlaylist(p);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Updates the seek bar and time once, then reposts itself every 1000 ms through the seek bar
     * or the time view, but only while the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * The time view is looked up lazily and cached; nothing is drawn when the layout has no
     * time_current view.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }
    
    /**
     * Callable from task callbacks; the task and pending item are cleared immediately, while all
     * dialog work is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    
                    String metaTrackTitle, metaTrackAlbum, metaTrackArtist, metaTrackYear, metaTrackShoutcast, metaTrackDescription;
                    
                    // Without stream info only the item's title is used; album, artist, year and
                    // the status block are empty, so onPrepareDialog hides them.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        metaTrackTitle = item.title;
                        metaTrackAlbum = metaTrackArtist = metaTrackYear = "";
                        
                        metaTrackShoutcast = "";
                    }
                    else {
                        String nl = System.getProperty("line.separator");
                        // Any non-zero status counts as online; listener counts and bitrate follow
                        // on separate lines joined with the system line separator.
                        String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += nl + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        status += nl + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        status += nl + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        status += nl + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        
                        // append song title after track title
                        metaTrackTitle = streamInfo.getSongTitle().length() > 0 ? item.title + nl + nl + streamInfo.getSongTitle() : item.title;
                        // Example: item title "Radio One" and song title "Track" give "Radio One",
                        // two line separators, then "Track".
                        metaTrackAlbum = metaTrackArtist = metaTrackYear = "";
                        
                        metaTrackShoutcast = status;
                    }
                    
                    metaTrackDescription = item.description;
                    
                    trackTitle = metaTrackTitle;
                    trackAlbum = metaTrackAlbum;
                    trackArtist = metaTrackArtist;
                    trackYear = metaTrackYear;
                    trackShoutcast = metaTrackShoutcast;
                    trackDescription = metaTrackDescription;
                    // The dialog opens at the top, and showingTrackInfo lets onPrepareDialog fill
                    // it from the fields set above.
                    trackInfoScrollY = 0; // scroll to top
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO);
                    
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    
    private boolean isNewBadHtml(String html) {
        // True for any non-null URI other than the one whose last lookup failed.
        return html != null && !html.equals(lastBadHtml);
    }
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and must branch on the button code; dismissing
        // the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    private void requestWriteSettingsThenSet(final int requestCode, final int listIndex) {
        // must hold onto which sound is being set
        permissionRequestCode = requestCode;
        // The pending pair is stored before the dialog so onActivityResult can resume the action
        // after the settings screen.
        pendingItemIndex = listIndex;
        
        // show dialog requesting permission
        showConfirmDialog(
                getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // show the write_settings system permission screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings page for this package; the
                                // outcome arrives in onActivityResult under
                                // REQUEST_WRITE_SETTINGS.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev661033.app964542"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing forgets the pending action.
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }
    
    private void applyWithStoragePermission(int requestCode, int listIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = listIndex;
        
        int dialogMessageId = -1;
        
        // Without WRITE_EXTERNAL_STORAGE, the permission is requested (after an explanation when
        // Android asks for one) with the request code, and onRequestPermissionsResult finishes the
        // action.
        if (ContextCompat.checkSelfPermission(Radio257333.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio257333.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                dialogMessageId = R.string.file_save_permission_request;
                
                showConfirmDialog(getString(dialogMessageId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // show the dialog requesting granting WRITE permission
                                ActivityCompat.requestPermissions(Radio257333.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                // The request code is read from permissionRequestCode when the
                                // button is pressed, which still holds the value stored at the
                                // start of this method unless another flow replaced it.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Storage access is already granted, so the sound is set right away and the pending
            // pair is cleared.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setItemAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setItemAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setItemAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
}
