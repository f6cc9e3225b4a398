/*
 * Runs one radio screen: it shows a playlist of tracks, sends play, pause, stop, previous and next
 * commands to AudioService as start-service intents, and mirrors the service's state back into the
 * title, time text, buttons and list. The playlist is built directly from resource arrays, or,
 * when it is expandable, loaded or expanded by Radio257259_PlaylistManager; replies come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds the player service and registers the
 * receivers, and onStop unbinds and unregisters them, so every UI update from the service happens
 * between those two calls. Long-pressing a track opens a context menu for track info, sharing, or
 * setting the track as a ringtone, notification or alarm sound. Those sound actions first pass
 * through the write-settings and storage permission flows.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshPlaylistList passes this three times when it
 * creates the adapter.
 */
public class Radio257259 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getAppNameRes, and both share
     * paths use it to build a fallback text when no track text is available.
     */
    int appNameRes = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText", restored in onCreate, and compared against the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;
    /**
     * The playlist shown in the list; onServiceConnected may swap it for the service's own
     * instance when both describe the same playlist, so later index changes are seen by both
     * sides.
     */
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences at every onStart; the initial STREAM value applies only
     * until then.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True between onServiceConnected and onStop or onServiceDisconnected; playTrack and onStart
     * read it to avoid binding a second time.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private int themeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarColor;
    /**
     * Set before each bindService call, so a second onStart, or a playTrack that runs before the
     * connection arrives, does not start another bind while one is in flight; onStop clears it
     * only when a binding actually completed.
     */
    private boolean serviceBinding = false;

    /**
     * pendingPermissionType and pendingPermissionCode carry a sound request across the
     * asynchronous permission dialog or settings screen; the code field holds the playlist
     * position, and -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;
    /**
     * These three request codes also name the sound kind: applyPermittedSoundType,
     * onRequestPermissionsResult and onContextItemSelected all map 1, 2 and 3 to ringtone,
     * notification and alarm.
     */
    private final static int PERMISSION_RINGTONE_REQUEST_CODE = 1;
    private final static int PERMISSION_NOTIFICATION_REQUEST_CODE = 2;
    private final static int PERMISSION_ALARM_REQUEST_CODE = 3;

    private Toast toast = null;

    /**
     * Request code of the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private final static int WRITE_SETTINGS = 50;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress should show before the options menu exists;
     * onCreateOptionsMenu replays showRefreshItem when this is set, and the flag also survives
     * recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable
     * and is saved so a recreated activity rebuilds the same menu.
     */
    private boolean needRefreshAction;

    private AudioServiceReceiver audioServiceReceiver;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * These flags gate the context-menu entries; onContextItemSelected checks them again, so an
     * item added while a flag was true does nothing once it is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean playlistExpandable;

    /**
     * Kept so refreshPlaylistList can restore, and savePosition can read, the scroll position
     * stored under "listIndex".
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Synchronises the cache state of the playlist's items with the cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257259 activity;

        /**
         * Walks each playlist item on a background thread and reconciles the cache service's
         * records with the files on disk and with the player: cached flags are cleared when the
         * file is gone or caching is off, queued items are downloaded, and the service's current
         * track gets its live state. It returns whether any record changed, so onPostExecute only
         * redraws the list when needed.
         */
        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            Playlist currentPlaylist = activity.playlist;
            boolean bDirty = false;
            // Without a playlist or a bound cache service nothing is checked, and the task reports
            // false.
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    // isPlaying is true only when the service holds this playlist; otherwise an
                    // empty item stands in for the current one, so bCurrent only matches for the
                    // service's real track.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    bDirty = false;
                    // The cancellation check on every step lets onStop's cancel(true) end a long
                    // walk early instead of finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean bCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                // Items flagged as cached lose the flag unless caching is on and
                                // the cache file still exists; for example, with caching disabled
                                // every cached item is unflagged and the list is marked dirty.
                                if (ci.cached) {
                                    if (!(keepCache && isCached(activity, ci.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        bDirty = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && isCached(activity, ci.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    bDirty = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued items are downloaded only while downloads are enabled,
                                // and never for live streams or items that are not downloadable.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaying || !bCurrent)) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    bDirty = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, or PAUSED while paused; in any other state, such as stopped
                            // or preparing, continue leaves the record and the dirty flag as they
                            // are.
                            if (isPlaying && bCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                }
                                bDirty = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached-flag reconciliation runs; playback states
                    // are not touched, because there is no current item to compare against.
                    int count = activity.playlist.size();
                    bDirty = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.cached) {
                                    if (keepCache && isCached(activity, ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && isCached(activity, ci.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                bDirty = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask passes Object between doInBackground and
            // onPostExecute.
            return new Boolean(bDirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bDirty = (Boolean)result;
            // AsyncTask calls onCancelled instead of onPostExecute once it has been cancelled, so
            // the isCancelled check is a second guard; the redraw also needs a list and an
            // adapter.
            if(!isCancelled()
                    && bDirty
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and dropped in onStop, so a sync task does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The service can come back as null here, for example when the reference has been
            // cleared, so everything below checks it before use.
            serviceBound = true;
            hasTimeView();
            // Refreshes the title, time and buttons now that the service state can be read; before
            // this point refreshPlaybackState does nothing.
            refreshPlaybackState();

            // A service already paused on this playlist starts the blinking time text straight
            // away, as the Paused broadcast would have done.
            if(audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if(playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that is the same one, the
                // activity adopts the service's instance so both share one current index and
                // state; a different playlist is left playing untouched. A service with no
                // playlist, or an empty one, is given this one.
                if(oldPlaylist != null && oldPlaylist.size() != 0) {
                    if(playlist.isSameAs(oldPlaylist)) {
                        Radio257259.this.playlist = oldPlaylist;
                        // Every path in this file that hands this playlist to the service also
                        // sets the player type to 3.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay is allowed only when the service is stopped, or paused on another
                // playlist. For example, reopening the screen while this playlist is paused gives
                // isSamePlaylist true and isPaused true, so canAutoPlay is false and the paused
                // track is not restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                // An explicit track from the launch intent takes priority over the default
                // first-track autoplay; both requests are consumed after this one attempt even
                // when canAutoPlay was false.
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if(autoPlayPending) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private CacheLoader pendingCallback;

    /**
     * On connect the cache service first switches to the shared "audio_cache.dat" cache and then
     * prefetches this screen's own cache file; the switch comes first so the prefetch targets the
     * active cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257259_cache.dat");
            isCachingEnabled();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing pendingCallback on disconnect drops a loader that was waiting for a service
            // that is now gone.
            cacheServiceBound = false;
            pendingCallback = null;
            isCachingEnabled();
        }
    };

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the broadcasts sent by SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Receives the broadcasts sent by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies: a loaded or expanded playlist replaces the shown
         * one and is synced with the service, a missing saved playlist triggers an expansion, and
         * an expansion error stops the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service with the
                // playlist shown until now: the service is updated only when it has no playlist or
                // was playing the old version of this one.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The reloaded playlist gets repeat OFF and the shuffle mode stored in
                // preferences, whatever it carried when it was saved.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode currentMode = getPlaylistMode();

                // The manager hands the playlist over through its static current playlist; when
                // that is null the broadcast changes nothing in the UI.
                Playlist oldPlaylist = Radio257259_PlaylistManager.getCurrentPlaylist();
                if(oldPlaylist != null) {
                    playlist = oldPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = currentMode;

                    // Syncing before redrawing carries the service's current track and playback
                    // state into the new instance, so the list highlights the right row.
                    syncServicePlaylist(playlist);

                    refreshPlaylistList();
                    // Only a loaded playlist is written back here; an expansion was already
                    // started with SAVE_AFTER_EXPANDING set by expandPlaylist.
                    savePlaylist();

                    if(updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    hasTimeView();
                    refreshPlaybackState();

                    if(audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays
                // through an expansion, which in turn ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode currentMode = getPlaylistMode();

                Playlist oldPlaylist = Radio257259_PlaylistManager.getCurrentPlaylist();
                if(oldPlaylist != null) {
                    playlist = oldPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = currentMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistList();

                    if(updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // The refresh progress ends after an expansion even when no playlist came back.
                hideRefreshItem();
            } else if(!"com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is ignored; for an ERROR the status extra names a PlaylistStatus
                // constant, and valueOf throws IllegalArgumentException for any other text.
                String statusValue = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if(statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error needs UI work here: the refresh progress
                            // started by expandPlaylist must be stopped.
                            hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * A track to start once both the service and the playlist are ready; it comes from the
     * "AutoPlayTrack" launch extra only on a fresh start, and -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing track 0 once, on a fresh launch that is not from a notification; it is
     * cleared after the first attempt in onServiceConnected or refreshPlaylistList.
     */
    private boolean autoPlayPending;

    private SharedPreferences getAudioPreferences() {
        // A named preference file, unlike getPreferences used for the list position, so the
        // PLAYLIST_MODE and REPEAT_MODE keys are shared with any other code that opens the same
        // name.
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and cached; if the layout has no such view, the text is
        // silently dropped.
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored before the view lookup, so it is saved with the instance state even
        // while no title view exists.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the position as current, reads the track from the adapter, and sends the play command
     * with TRACK_INDEX through startService, so the service keeps running beyond the binding. With
     * no adapter or no bound service nothing is sent, but the playlist index has already moved.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is switched off, because this is an explicit user choice of track.
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Reset title so if clicking on current track you won't get title from previous track
            trackTitleView = null;

            // If the service is not bound yet, binding with the same intent lets
            // onServiceConnected refresh the UI once the connection arrives.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // refreshPlaybackState reads the now-playing text only while trackTitleView is null,
            // which the reset above guarantees.
            refreshPlaybackState();
        }
    }

    /**
     * Visibility to apply on the next blink tick; each tick flips it, so the time text alternates
     * between shown and hidden.
     */
    private boolean textBlinkVisible = false;
    private TextView timeCurrentView;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time text while paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Until the time view has been looked up, blink ticks change nothing.
            if(timeCurrentView != null) {
                if(textBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second while it plays: it reschedules itself only while
     * isPlaying is true, so pausing or stopping ends the loop. It posts through the seek bar when
     * one exists and otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, and the time reads
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                hasTimeView();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(formatTime(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private static boolean hasTimeView() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        // Position is passed as given to TimeFormatter; both the poller and the POSITION_CHANGED
        // handler use this one format.
        return TimeFormatter.format(position);
    }

    private static boolean isCached(Radio257259 activity, String path) {
        // True only when the cache service is bound, the path is non-empty, and the resolved cache
        // file exists on disk; for example, an empty file name returns false without touching the
        // file system.
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getCachePath(path)).exists();
    }

    private void startBlinking() {
        if(blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // Stopping needs the time view, so the text can be made visible again; otherwise a blink
        // could leave it hidden.
        if(blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Used on Stopped: progress goes back to 0 and the time to "0:00", and the seek bar is
        // looked up lazily like the other views.
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void showRefreshItem() {
        // With the menu built, the refresh action view is expanded right away; before that, the
        // request is remembered and onCreateOptionsMenu replays it.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The remembered request is cleared even when no menu item exists, so a later menu build
        // does not start a progress that has already ended.
        startProgressWhenReady = false;
    }

    private static String getEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for no position, are ignored.
        if(position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int longClickPosition) {
        // Each menu entry encodes its action in the group id (6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share) and the list position in the item id, which
        // onContextItemSelected reads back. Nothing is added for an invalid position.
        if(playlist != null && playlist.isValidIndex(longClickPosition)) {
            AudioItem selectedItem = playlist.getItem(longClickPosition);
            if(selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, longClickPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setAsSound makes before
            // acting.
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, longClickPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, longClickPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, longClickPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, longClickPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the
     * position gives an item, that it is not a live stream, and that a ringtone is only set on a
     * device with telephony. It then hands the item, the playlist folder and the type to
     * SetRingtoneService. Each failed check ends in a toast.
     */
    private void setAsSound(int position, int type) {
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem item = null;
            Playlist playlist = this.playlist;

            if(playlist != null) {
                // An invalid position leaves item null, which leads to the
                // could-not-get-selected-item toast rather than an exception.
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasTelephony()) {
                        if(type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    String path = playlist.folder;

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", path);
                    serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other type
     * throws IllegalArgumentException, and every caller in this file passes one of the three.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Sets the shuffle mode of this playlist and of the service's playlist and stores it.
     *
     * @param shuffleMode
     * @param toast
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // The service's playlist may be this same object; setting both covers the case where they
        // are separate instances. The mode name is then stored with commit, which writes
        // synchronously, and getPlaylistMode reads it back first.
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null, so only the shuffle button in onClick shows a toast.
        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets the repeat mode in the service and in this playlist and stores it.
     *
     * @param mode
     * @param toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The service takes the repeat mode through setRepeatMode, while the local playlist gets
        // the field set directly; the name is then stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Ids for the managed-dialog calls: 2 is the finished track-info dialog, and 3 is the progress
     * dialog shown while the info is fetched.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * True while the track-info dialog is open; the dialog's OK and cancel listeners reset it, and
     * it is saved so a recreated activity knows a dialog is being restored.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched and the task fetching it; onPrepareDialog sets both, and
     * the task callbacks, the cancel listener and onDestroy clear them.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;
    /**
     * Compared with a live stream's URI by isNewBadHtml: when they are equal, the stream lookup is
     * skipped and an empty StreamInfo is shown. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Text last shown in the track-info dialog, kept in fields so onPrepareDialog can refill a
     * restored dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Builds the share text from the item's title plus a bracket of artist, album and year,
     * appending the URI when it is shareable; without a title it uses the URI alone. The result is
     * always passed through the listening_to string, even when the inner text is empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if(audioItem != null) {
            String name = audioItem.title;
            if(name != null && name.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Examples: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)";
                // with only album "B" it gives "Song (B)"; with only a year it gives "Song
                // (1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    String text = name + " (";
                    if(hasArtist) {
                        text = text + artist;
                        if(hasAlbum) {
                            text = text + ", " + album;
                        }
                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    } else if(!hasAlbum) {
                        if(hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if(hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    name = text + ")";
                }

                if(audioItem.hasShareableUri()) {
                    // The title is known to be non-empty here, so the URI is always joined after a
                    // single space, as in "Song (A) " followed by the URI.
                    shareText = (name.length() > 0 ? name + " " : name) + audioItem.uri;
                } else {
                    shareText = name;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, it either shows a
     * rationale dialog whose OK asks for it, or asks directly; either way the request code is the
     * sound type, and onRequestPermissionsResult finishes the job. If it is already granted, the
     * sound is set at once and the pending fields are cleared.
     */
    private void applyPermittedSoundType(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionCode = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257259.this,
                                                new String[]{
                                                        Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        // Cancel and any other button drop the pending request, so
                                        // a later permission result does not act on it.
                                        pendingPermissionType = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface i) {
                            pendingPermissionType = -1;
                            pendingPermissionCode = -1;
                        }
                    };

                showConfirmDialog(prompt, listener, cancelListener);
                return;
            }
            // The sound type doubles as the request code, which is how onRequestPermissionsResult
            // knows which sound kind to set.
            ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                type);
            return;
        }

        switch(type) {
            case PERMISSION_RINGTONE_REQUEST_CODE: {
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSION_NOTIFICATION_REQUEST_CODE: {
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_ALARM_REQUEST_CODE: {
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 take the position from pendingPermissionCode; an empty or denied result
        // does nothing. Either way the pending fields are cleared afterwards, so one request is
        // never applied twice.
        switch(requestCode) {
            case PERMISSION_RINGTONE_REQUEST_CODE: {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION_REQUEST_CODE: {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM_REQUEST_CODE: {
                if(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony being present; only a phone type of
        // NONE, as on a Wi-Fi-only tablet, returns false.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M writing system settings needs no runtime grant, so this is always true
        // there; from M on it asks Settings.System.canWrite.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * Stores the request and asks whether to open the system write-settings screen for this
     * package; the answer comes back in onActivityResult under WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionCode = position;
        String prompt = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                                startActivityForResult(intent, WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface i) {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                };

        showConfirmDialog(prompt, listener, cancelListener);
    }

    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener ,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; only
        // BUTTON_POSITIVE proceeds.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case WRITE_SETTINGS : {
                // On return from the settings screen the pending request is replayed through
                // applyPermittedSoundType, which still has to pass the storage-permission check.
                // Both fields must be set, and position 0 is a valid value.
                if(canWriteSettings()) {
                    if(pendingPermissionType != -1 && pendingPermissionCode != -1) {
                        applyPermittedSoundType(pendingPermissionType, pendingPermissionCode);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionCode = -1;
                }
                break;
            }
            default:
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position stored by onCreateItemContextMenu; -1 falls through to
        // the superclass.
        int position = item.getItemId();

        if(position != -1) {
            int groupId = item.getGroupId();
            if(groupId != 6) {
                Intent serviceIntent = null;
                // The label lets the inner switch jump straight to the final return true at the
                // end, skipping the analytics lookups that follow the inner switch.
                contextMenu:
                switch(groupId) {
                    case 1 : {
                        // A disabled entry breaks out of the switch and still reports the item as
                        // handled.
                        if(ringtoneEnabled) {
                            // Sound entries first need permission to write system settings;
                            // without it, the settings screen is requested, and the storage check
                            // happens afterwards.
                            if(canWriteSettings()) {
                                applyPermittedSoundType(PERMISSION_RINGTONE_REQUEST_CODE, position);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST_CODE,
                                        position);
                            }
                            return true;
                        }
                        break;
                    }
                    case 2 : {
                        if(notificationEnabled) {
                            if(canWriteSettings()) {
                                applyPermittedSoundType(PERMISSION_NOTIFICATION_REQUEST_CODE, position);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_NOTIFICATION_REQUEST_CODE,
                                        position);
                            }
                            return true;
                        }
                        break;
                    }
                    case 3 : {
                        if(alarmEnabled) {
                            if(canWriteSettings()) {
                                applyPermittedSoundType(PERMISSION_ALARM_REQUEST_CODE, position);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_ALARM_REQUEST_CODE, position);
                            }
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if(shareEnabled) {
                            if(playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if(audioItem != null) {
                                    String shareText = buildShareText(audioItem);
                                    // The share text falls back to the app name inside
                                    // listening_to when nothing came back from buildShareText.
                                    if(shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, appNameRes));
                                    }

                                    serviceIntent = new Intent("android.intent.action.SEND");
                                    serviceIntent.setType("text/plain");
                                    serviceIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(Radio257259.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Radio257259.this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if(serviceIntent != null) {
                                startActivity(serviceIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch(groupId) {
                            case 11 : {
                                if(playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Each PendingIntent gets a fresh request code from
                                        // IdGenerator; PendingIntents with equal intents and equal
                                        // codes would otherwise be reused, and the extras of one
                                        // download's play intent could belong to another.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;

                                        // The play intent carries the track index, the player
                                        // type, the playlist id, the manager's action prefix and
                                        // the title, so the service can start this track once the
                                        // download finishes.
                                        Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null,
                                                this, AudioService.class);

                                        intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                                        intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }

                                        intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio257259_PlaylistManager.getActionPrefix());

                                        if (title != null && !title.isEmpty()) {
                                            intent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Radio257259_PlaylistManager.createLoadIntent(
                                                this, "Radio257259_playlist.json");

                                        // A pending load intent for the playlist file is embedded,
                                        // so the service can reload the playlist by itself later.
                                        intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                                intent, 0);
                                        if (pendingIntent != null) {
                                            // A bound cache service queues the download directly;
                                            // otherwise a DOWNLOAD intent is started with autoplay
                                            // and the play intent attached. A plain break leaves
                                            // only the inner switch, so both paths reach the
                                            // analytics lookups and return true.
                                            if (audioCacheService != null) {
                                                audioCacheService.enqueueDownload(audioItem.uri,
                                                        false, true,
                                                        pendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(),
                                                    AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break contextMenu;
                            }
                            case 12 : {
                                if(playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Starts a download without autoplay, directly when the
                                        // cache service is bound and otherwise through a DOWNLOAD
                                        // intent; live streams and items that are not downloadable
                                        // are skipped.
                                        if(audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri);
                                            return true;
                                        }
                                        serviceIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                        return true;
                                    }
                                }
                                break contextMenu;
                            }
                            case 13 : {
                                // Cancelling needs the bound cache service, because there is no
                                // intent-based path for it here.
                                if(playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if(audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break contextMenu;
                            }
                            case 14 :
                            case 15 :
                                playTrack(position);
                                break;
                            case 16 :
                                // Pause and stop act only when the service is on this playlist and
                                // at this exact position, so a long-press on another row cannot
                                // pause the running track.
                                if(audioService != null && playlist != null &&
                                        playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    serviceIntent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break contextMenu;
                            case 17 :
                                if(audioService != null && playlist != null &&
                                        playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    serviceIntent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break contextMenu;
                            case 18 : {
                                // The current track also has its service position reset; in both
                                // cases the cached progress goes to 0, and the list is redrawn so
                                // the row shows the restart.
                                if(audioService != null && playlist != null) {
                                    boolean restart = false;
                                    if(playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.resetPosition();

                                        if(audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(position), 0);
                                        }
                                        restart = true;
                                    } else if(audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(position), 0);
                                        restart = true;
                                    }
                                    if(restart) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break contextMenu;
                            }
                            case 19 : {
                                if(playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if(audioItem != null) {
                                        // Deleting the cache goes through the bound service when
                                        // present and otherwise through a DELETE intent.
                                        if(audioCacheService != null) {
                                            audioCacheService.deleteCache(audioItem.uri);
                                            return true;
                                        }
                                        serviceIntent = new Intent(
                                                "com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI",
                                                audioItem.uri);
                                        startService(serviceIntent);
                                        return true;
                                    }
                                }
                                break contextMenu;
                            }
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if(playlist != null) {
                // Opening the progress dialog with showDialog makes onPrepareDialog start the
                // actual metadata fetch for pendingTrackItem.
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds an empty expander playlist with the fixed asset path and the current shuffle mode,
     * publishes it as the manager's current playlist, and sends EXPAND with the resource array
     * ids; the result arrives through PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR. The
     * refresh progress is shown until then.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257259_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257259/radio_playlist_964542_661033_257259";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The manager reads the playlist from its static slot, so it is set before the service is
        // started.
        Radio257259_PlaylistManager.setCurrentPlaylist(expander.build());

        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257259_track_files);
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257259_track_titles);
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257259_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257259_track_types);
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257259_playlist.json");
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshItem();
    }

    private void refreshPlaylistList() {
        if(recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so the list keeps its
        // state between reloads.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257259));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if(prefs != null) {
            // Restores the scroll position savePosition stored, defaulting to the top.
            int position = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // The same autoplay rule as onServiceConnected applies: play only when the service is
        // stopped, or paused on another playlist. Whichever of the connection or the playlist
        // arrives last performs the autoplay.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() ||
                         (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() ||
                         (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Brings the given playlist in line with the playlist the service is playing
     * and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist oldPlayer = audioService.getPlaylist();
            if(oldPlayer != null) {
                Playlist.ensureInitialized();

                if(!oldPlayer.matches(playlist)) {
                    if(!oldPlayer.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if the item there is still its current
                    // item; otherwise the track is searched for, first as an item and then by URI.
                    // For example, if a track was inserted before it, index 4 no longer matches
                    // and indexOf finds it at 5.
                    int index = oldPlayer.getCurrentIndex();

                    // Locate matching track
                    if(index == -1
                            || !AudioItem.areSame(oldPlayer.getItem(index),
                            audioService.getCurrentItem())) {
                        // Locate by track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Without a match the new playlist keeps its own current index.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist gets the new one directly, without any matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257259_activity_title);

        // The controls are inflated from a stub into the layout set by setContentView; the stub is
        // hidden if inflation gives no view.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);

            View musicControls = musicControlsStub.inflate();
            if(musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // The recycler view is required here, since its methods are called without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // This local is true when a track-info dialog or a pending fetch is being restored; it
        // decides the playlist's maximum age below.
        boolean showingTrackInfo = false;

        // Restore saved data
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            // The launch extra is honored only on a fresh start, so rotating does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay unless reconstructing from a saved instance state
        // or launched from a notification click.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, no second load starts; the result arrives through the
        // receiver registered in onStart, and an expansion in progress shows its refresh progress.
        boolean managerLoading = Radio257259_PlaylistManager.isLoading(this);

        if(!managerLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257259_track_types,
                    R.array.Radio257259_track_files);

            if(playlistExpandable) {
                needRefreshAction = true;

                // Normally a saved playlist up to one day old, 24*60*60*1000 = 86,400,000 ms, is
                // accepted; 0 is passed while a track-info dialog is being restored.
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ?
                        24 * 60 * 60 * 1000L : 0L;   // One day

                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257259/radio_playlist_964542_661033_257259";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Radio257259_track_files,
                        R.array.Radio257259_track_titles,
                        R.array.Radio257259_track_descriptions,
                        R.array.Radio257259_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistList();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257259_track_types,
                        R.array.Radio257259_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio257259_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 means no toolbar swatch yet, so the theme's own color is used until
        // onToolbarSwatchReady delivers one.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to the screen refreshes an expandable playlist: an EXPANDED status triggers a
        // new expansion, SAVED reloads with a one-day maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257259_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;  // One day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Radio257259_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding and unregistering here pair with the binding and registration in onStart, and
        // setting the fields to null lets onStart redo them. The view fields are cleared so they
        // are looked up again after a restart.
        if(serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the metadata task keeps its callback from showing a dialog on a destroyed
        // activity.
        if(pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(v == null) return;
        int id = v.getId();

        // Play uses this playlist's current index, or 0 without a playlist, and always gives the
        // playlist to the service first.
        if(id ==  R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id ==  R.id.pause) {
            if(audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if(id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local index moves and the list is redrawn, so a later play starts from the
            // new track.
            if(isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            } else {    // otherwise change list so listener can start playing a different track
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            } else {    // otherwise change list so listener can start playing a different track
                if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;

            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a
            // playlist without a mode counts as OFF.
            switch(currentMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void savePosition() {
        if(layoutManager != null) {
            // No fully visible row, for example with an empty list, gives -1, which is stored as 0
            // so refreshPlaylistList scrolls to the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null) {
                    editor.putInt("listIndex", position);

                    if(playlist != null) {
                        // The playback state name and the current track are stored along with the
                        // scroll position in the activity's private preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        // Cleared on each pause and set again by onRetainCustomNonConfigurationInstance when the
        // activity is being recreated for a configuration change.
        retainedForConfigChange = false;
    }

    private boolean retainedForConfigChange;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here must match the reads in onCreate.
        super.onSaveInstanceState(outState);

        // Save current data

        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view only while it is showing;
        // otherwise the last stored value is saved.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null) {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" parent name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257259_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Fills the track-info dialog from the stored fields, hiding heading, divider and text for
     * each empty section; for the progress dialog it starts the fetch that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == TRACK_INFO_DIALOG) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // A missing or empty title is shown as the track_has_no_title string instead
                    // of a blank line.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would hit a view with no height yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem audioItem = this.pendingTrackItem;
            if(audioItem != null) {
                // Live streams get a stream-info lookup unless their URI equals lastBadHtml, in
                // which case an empty StreamInfo is shown at once.
                if(audioItem.type.isLiveStream()) {
                    if(isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTrackTask = task;
                        task.execute(new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }

                this.pendingTrackItem = audioItem;
                // Asset and remote metadata share this callback, which closes the progress dialog
                // and opens the result dialog with the artist, album and year, or empty strings
                // when no metadata came back.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo metadata) {
                        pendingTrackTask = null;
                        pendingTrackItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);

                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = metadata != null ? metadata.artist : "";
                        trackInfoAlbum = metadata != null ? metadata.album : "";
                        trackInfoYear = metadata != null ? metadata.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };

                if(audioItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTrackTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder joined to the URI; for example,
                        // folder "a" and URI "b.mp3" give "a/b.mp3", while an empty or missing
                        // folder leaves "b.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch(IOException ioe) {
                        ioe.printStackTrace();

                        pendingTrackTask = null;
                        this.pendingTrackItem = null;

                        // The failure is posted to the handler, so removeDialog runs after
                        // onPrepareDialog has returned rather than during it.
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                                    String message = getString(R.string.error_unable_to_get_track_info,
                                            audioItem.title != null ? audioItem.title : audioItem.uri);
                                    showToast(message);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset has its metadata fetched
                // from its URI.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                pendingTrackTask = task;
                task.execute(new String[] { audioItem.uri });
                return;
            }
            // Operation was cancelled or other error
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        showToast(getString(R.string.error));
                    }
                });
            }
        }
    }

    private boolean isNewBadHtml(String uri) {
        // A null URI counts as not new, so no stream lookup starts.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the pending fetch and, on the main thread, replaces the progress dialog with the info
     * dialog for a live stream. The stream text lists status, listeners, peak, maximum and bitrate
     * on separate lines.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        pendingTrackTask = null;
        pendingTrackItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutCast;
                    // The empty StreamInfo is compared by reference, so only the instance returned
                    // by StreamInfo.empty() selects the plain-title branch.
                    if(streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A known song title is appended after a blank line, for example
                        // "Station", an empty line, then "Song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title +
                                lineSeparator + lineSeparator + streamInfo.getSongTitle() :
                                audioItem.title;
                        StringBuilder sb = new StringBuilder();
                        // Any non-zero status reads as online.
                        sb.append(getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners,
                                streamInfo.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate,
                                streamInfo.bitrate));
                        shoutCast = sb.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutCast = "";
                    }
                    trackInfoShoutcast = shoutCast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private void showToast(String message) {
        // One Toast is reused, so a new message replaces the text of the one showing; empty or
        // null messages are ignored.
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case TRACK_INFO_DIALOG : {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the fetch, so its callback never
                // opens the result dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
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

        // The share item is forced into the action bar with the share icon.
        if(showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                int showOps = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(showOps);

                if (item != null) {
                    item.setShowAsAction(showOps);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a progress requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This overload of the superclass takes the inflater and a trailing false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // The go-to-current-track item only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expansion, so the rebuilt list returns
                // to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";

                // While the service has a track, the share text is its now-playing text plus a
                // shareable URI, skipping the no_track placeholder; without a service track it
                // falls back to this playlist's current item, and then to the app name.
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if(audioItem != null && audioItem.hasShareableUri()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returning false sends the item on to the superclass, so the checkable menu state
                // can update.
                handled = false;    // so check box can update
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;    // so check box can update
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if(!handled) {
            // Unhandled items go to the superclass.
            if(super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on each start, so preference changes apply after returning to
        // the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound with a START action and player type 3; the serviceBinding flag
        // keeps repeated starts from binding twice before the connection arrives.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered only when their fields are null, which onStop
        // guarantees by clearing them when it unregisters.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the service connects this does nothing, since it needs audioService.
        refreshPlaybackState();
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        // The stored mode wins; without one, the playlist's mode is used, then the service's, and
        // finally SEQUENTIAL. A stored name that is not a constant makes valueOf throw
        // IllegalArgumentException.
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if(shuffleMode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age it may have; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.action.LOAD", null,
                this, Radio257259_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                "Radio257259_playlist.json");
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void refreshPlaybackState() {
        // Acts only while the service plays this playlist; the title is set only when
        // trackTitleView is null, and polling starts when the service is playing.
        if(audioService != null && isPlayingPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                // -1 means no position, shown as "0:00".
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if(audioService.isPlaying()) {
                    if(timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The single test, used across the file, for whether the service's state describes this
     * screen's playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is shown only while playing this playlist; otherwise play is shown, so exactly one
        // of the two buttons is visible.
        boolean showPause = isPlaying && isPlayingPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before starting SAVE, since the
     * manager saves whatever that slot holds.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev661033.app964542.Radio257259.PlaylistManager.action.SAVE", null,
                this, Radio257259_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                "Radio257259_playlist.json");
        Radio257259_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
        // -1 means no toolbar swatch; the controls' background then keeps its color.
        if(toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentSwatch);
    }

    private void applyToolbarTheme(int accentSwatch) {
        int attr;

        // With no accent swatch, the primary color of the toolbar_theme attribute's theme is used
        // when that attribute exists; otherwise themeColor keeps its earlier value.
        if (accentSwatch == -1)
        {
            attr = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, attr));
            }
        }
        else
        {
            themeColor = accentSwatch;
        }
        toolbarAccentColor = themeColor;
        attr = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            // The accent color is taken from the same theme, with themeColor passed as the second
            // argument.
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, attr), themeColor);
        }
        // Play, pause and stop are tinted with SRC_IN, which replaces the icons' color while
        // keeping their shape; the title and the time text take the same color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Receives the broadcasts sent by AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's playlist, so another
            // playlist's playback never changes this UI.
            if(!isPlayingPlaylist()) {
                return;
            }

            if("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);

                // The state extra must be an exact PlaybackState name; valueOf throws on any other
                // text, and throws NullPointerException when the extra is missing.
                switch(AudioService.PlaybackState.valueOf(value)) {
                    // Preparing shows the new track's title, shows the pause button, and resets
                    // progress to zero before playback starts.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(Radio257259.this.seekBar != null) {
                            Radio257259.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop the title is blanked unless it already shows the no_track
                        // text.
                        if(statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        hasTimeView();
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and makes the time text blink until the next Playing,
                    // Preparing or Stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so row indicators follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; it moves the seek bar when one exists, and
                // always updates the time text.
                if(Radio257259.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    hasTimeView();
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(position));
                }
            } else if("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; a real text arriving while stopped is blanked, unless
                // the title already reads no_track. For example, when stopped with the title
                // "Song", a new text "Other" is shown as "".
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if(audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if(!"com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; TRACK_CHANGED falls through without any
                // action.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");

                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private int displayRotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }
}
