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
 * The adapter routes row taps to onItemClick and long-press menus to onCreateItemContextMenu
 * through the two PlaylistAdapter interfaces, while View.OnClickListener receives the transport
 * and indicator buttons wired up in onCreate.
 */
public class Radio257274 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean blinkEnabled = true;
    /**
     * Set the next request code to 1 for setting as ringtone, 2 for setting as
     * notification sound, and 3 for setting as alarm clock sound. Set to -1
     * when code is not active.
     */
    private int pendingRequestCode = -1;
    /**
     * Track to make ringtone when permission request completes. Set to -1 when
     * track is not active.
     */
    private int pendingTrackIndex = -1;

    /**
     * The status
     */
    private String statusText;

    /**
     * Text color used in the toolbar, chosen after the swatch is ready.
     */
    private int textColor = 0xdfffffff;

    /**
     * Text color to apply to images in the toolbar, chosen after the swatch is
     * ready.
     */
    private int accentTint = 0xdfffffff;

    /**
     * The bound audio service, or null when not bound.
     */
    private AudioService audioService;

    /**
     * true while bound to the {@link AudioService}.
     */
    private boolean serviceBound = false;

    /**
     * true once binding to the audio service has been requested.
     */
    private boolean serviceBindRequested = false;

    /**
     * The track list
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager for the track list
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The context menu offers setting a ringtone
     */
    private boolean canSetRingtone = false;

    /**
     * App can set notification sound
     */
    private boolean canSetNotificationSound = false;

    /**
     * App can set alarm clock sound
     */
    private boolean canSetAlarmSound = false;

    /**
     * App can share data
     */
    private boolean canShare = true;

    /**
     * Waiting to start refresh playlist animation
     */
    private boolean progressWhenReady;

    /**
     * Playlist refresh action is required
     */
    private boolean needRefresh;

    /**
     * Share action should be shown
     */
    private boolean showShareAction = true;

    /**
     * The menu item for refreshing the playlist, set when ready.
     */
    private MenuItem refreshMenuItem;

    /**
     * The playlist can be expanded
     */
    private boolean playlistExpandable;

    /**
     * Autoplay sets the playlist and plays the first track.
     */
    private boolean autoPlayPending;

    /**
     * Track which should be set to play when playlist is loaded
     */
    private int autoPlayTrack = -1;

    /**
     * The displayed and saved playlist.
     */
    private Playlist playlist;

    /**
     * The active condition for the blinker.
     */
    private boolean blinkVisible = false;

    /**
     * Handler is used to do delayed tasks.
     */
    private final Handler handler = new Handler();

    /**
     * Blinks the timeCurrentView.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed-time view between shown and hidden; blinker.start is called
        // for the Paused state and blinker.stop always sets the view back to VISIBLE afterwards.
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTimeText, so ticks that arrive before the
            // first lookup do nothing.
            if (timeCurrentView != null) {
                // blinkVisible starts false, so the first tick hides the view and flips the flag;
                // the sequence is hidden, shown, hidden, and so on.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once, writes the position to the seek bar and time text, and re-posts
     * itself 1000 ms later only while the service still reports playing, so the loop ends by
     * itself on pause or stop. syncPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service there is nothing to read and the runnable is not re-posted, which
            // also ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // getPosition returns -1 when the service has no position; that case is shown
                    // as 0:00 rather than formatted.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String time = TimeFormatter.format(pos);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(pos);
                        String time = "0:00";
                        setCurrentTimeText(time);
                    }

                    // The next tick is scheduled on the seek bar's own message queue, so it runs
                    // on the UI thread like this one.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String time = TimeFormatter.format(pos);
                        setCurrentTimeText(time);
                    } else {
                        String time = "0:00";
                        setCurrentTimeText(time);
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * PlaylistManager broadcast receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Broadcast receiver for status.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Broadcast receiver for status.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Service binder
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        /**
         * Check conditions and sync the UI.
         * @param name the component name
         * @param binder the audio service binder
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; the code below keeps checking
            // audioService for null rather than assuming this cast yields an instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // onStop reads this flag to decide whether unbindService must be called.
            serviceBound = true;

            // We may have missed some updates while we weren't bound.
            syncPlaybackUi();

            // On reconnecting while paused, the elapsed-time blinker is started, matching the
            // Paused branch of AudioServiceReceiver.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Matches the Paused handling in AudioServiceReceiver, since the broadcast
                // announcing the pause may have been missed while unbound.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: the service has no tracks, so it gets this activity's list; the service
            // already plays an equivalent list, so this activity adopts the service's instance to
            // share its current index and playback state; or the service plays another list, which
            // is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // The same player type value is written everywhere this class hands a playlist
                    // to the service.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // After this assignment the field and the service refer to one Playlist
                    // object, so index changes made by either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // recyclerView is set in onCreate, before onStart can request the binding, so
                    // it is non-null here.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // && binds tighter than ||, so this reads stopped OR (paused AND playing a
                // different list). Example: the service is paused on this same list, so
                // canAutoPlay is false and reopening the screen does not restart it.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit track from the launch intent wins over the plain autoplay request;
                // both flags are cleared after one attempt whether or not playback started, so
                // autoplay happens at most once per creation.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        /**
         * Disconnect from the service.
         * @param name the component name
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its last value, and onStop will not
            // call unbindService once this has run.
            serviceBound = false;
        }
    };

    /**
     * true when the cache service is bound, and we have a cache to use.
     */
    private boolean cacheBound;

    /**
     * The prefetch cache service, valid when connected to the service. Use to get the cache
     * status.
     */
    private AudioCacheService audioCacheService;

    /**
     * The connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache service is switched to its shared data file before the station's own cache
        // file is prefetched.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257274_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the loader reference together, since both depend on the
            // cache service connection.
            cacheBound = false;
            activeDialog = null;
        }
    };

    /**
     * The local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The async task to sync cache state.
     */
    private PlaylistCacheSyncTask syncTask;

    /**
     * The string resource of the app name, cached here during view creation.
     */
    int appNameRes = -1;

    /**
     * true while the activity is retained across a configuration change
     */
    private boolean retaining;

    private CacheLoader activeDialog;

    /**
     * The display rotation when the activity was created
     */
    private int lastRotation = -1;

    /**
     * The player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The toast used to show temporary messages.
     */
    private Toast toast = null;

    /**
     * The toolbar color
     */
    private int toolbarColor;

    /**
     * The seekbar showing track progress.
     */
    private SeekBar seekBar;

    /**
     * The text box showing elapsed time.
     */
    private TextView timeCurrentView;

    /**
     * The text box showing the track title.
     */
    private TextView trackTitleView;

    /**
     * The play button.
     */
    private ImageButton playButton;

    /**
     * The pause button.
     */
    private ImageButton pauseButton;

    /**
     * The stop button.
     */
    private ImageButton stopButton;

    /**
     * Creates the audio player UI.
     * @param savedInstanceState state if restoring
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, and the findViewById calls below rely on the layout being in
        // place when it returns.
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister all three receivers through
        // it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev661033.app964542.R.string.Radio257274_activity_title);

        // The control bar is a ViewStub that is inflated with the radio controls layout on first
        // creation.
        ViewStub stubView = (ViewStub) findViewById(com.mivorio.dev661033.app964542.R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(com.mivorio.dev661033.app964542.R.layout.radio_controls);
            // NO_ID makes the inflated root keep the id from its own layout instead of taking the
            // stub's id.
            stubView.setInflatedId(View.NO_ID);
            View inflatedView = stubView.inflate();
            if (inflatedView == null) {
                stubView.setVisibility(View.GONE);
            }
        }

        boolean restoreState = false;

        // Each button is looked up only if not already cached, and a layout without one of them
        // simply leaves that button unwired.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev661033.app964542.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev661033.app964542.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.mivorio.dev661033.app964542.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // No null check here: the content layout must contain the recycler view, and later methods
        // call recyclerView.getAdapter without checking.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev661033.app964542.R.id.recycler);
        // The list's own size does not depend on the adapter's contents, which lets RecyclerView
        // skip a relayout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet cached.
        if (appNameRes == -1) {
            // Resolved once and later passed to AppInfo.getAppName for the fallback share text.
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // The keys read here are the ones written by onSaveInstanceState and must stay in sync
        // with it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null saved trackInfoItem means a track info request was in progress at save
            // time; restoreState records that for the playlist load below.
            restoreState = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text that was showing before the activity was recreated.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) {
                // The launch extra is only honoured on a fresh creation; after recreation the
                // earlier attempt has already consumed it.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is requested only on a fresh launch that did not come from the notification.
        // Example: opened from the notification with no saved state, so autoPlayPending is false,
        // though an AutoPlayTrack extra is still taken.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the manager is already loading or expanding, no new load is started; its broadcast
        // will deliver the playlist. Otherwise an expandable playlist is loaded through the
        // manager, and a plain one is built here from resources.
        if (Radio257274_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation the saved flags are used as
                // they are.
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev661033.app964542.R.array.Radio257274_track_types, com.mivorio.dev661033.app964542.R.array.Radio257274_track_files);
                needRefresh = playlistExpandable;
            }

            // Only an expansion shows the refresh animation; a plain load in progress does not.
            if (Radio257274_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev661033.app964542.R.array.Radio257274_track_types, com.mivorio.dev661033.app964542.R.array.Radio257274_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Passes 0 while track info is showing or being restored, and otherwise 24 * 60 *
                // 60 * 1000 = 86,400,000 ms, which is one day.
                long maxAge = (showingTrackInfo || restoreState) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist directly from the files, titles, descriptions and types
                // arrays, with the stored shuffle mode and repeat turned off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257274/radio_playlist_964542_661033_257274";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, com.mivorio.dev661033.app964542.R.array.Radio257274_track_files, com.mivorio.dev661033.app964542.R.array.Radio257274_track_titles, com.mivorio.dev661033.app964542.R.array.Radio257274_track_descriptions, com.mivorio.dev661033.app964542.R.array.Radio257274_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, the same value expandPlaylist uses, so both build
                // paths produce playlists with the same id.
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                // Installs the adapter, restores the saved scroll position and may start autoplay
                // if the service is already bound.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev661033.app964542.R.id.contentAdLayout);
        // The ad is loaded into its container during creation and reloaded by onDelayedAdLoad.
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stays -1 when no default display is available.
            lastRotation = display.getRotation();
        }

        // -1 applies the theme's colors until onToolbarSwatchReady supplies the swatch text color.
        applyToolbarTheme(-1);
    }

    /**
     * Contents of the track info dialog, filled by showTrackInfo or TrackInfoResultCallback, read
     * by onPrepareDialog for dialog 2, and saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a request is pending, and it is set
     * before dialog 3 is shown because onPrepareDialog reads it.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Written by StreamInfoCallback.onError and read by isNewBadHtml; volatile makes a write made
     * on any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable uses
     * it.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Loads the playlist
     * @param maxAgeMillisecs the maximum age before reloading
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager to load the saved playlist file; the answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257274.PlaylistManager.action.LOAD", null, this, Radio257274_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257274_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Shows the track info dialog for the item.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing both first means the progress dialog's cancel listener no longer cancels a
        // finished task, and onSaveInstanceState no longer records the request as pending.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // The handler was created with the activity, so the dialog work below runs on the
            // activity's thread whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the progress dialog and drops it, so the next request creates a
                    // fresh one.
                    removeDialog(3);

                    String shoutcastInfo;
                    // StreamInfo.empty() is compared by identity, so the empty value always takes
                    // the title-only path.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title T and song title S give T, two line separators, then
                        // S; an empty song title leaves just T.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

                        // Builds five lines: online or offline status from info.status, current
                        // and unique listeners, peak, max and bitrate, each joined by the platform
                        // line separator.
                        shoutcastInfo = getString(info.status != 0 ? com.mivorio.dev661033.app964542.R.string.metadata_status_online : com.mivorio.dev661033.app964542.R.string.metadata_status_offline) +
                                lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Streams carry no artist, album or year, and the empty strings make
                    // onPrepareDialog hide those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog the first time and runs onPrepareDialog
                    // every time, which copies the fields above into its views.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for null, and for a string equal to the stored lastBadHtml; onPrepareDialog(3)
     * uses a false result to skip the stream query and show empty info instead.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Shows the permission dialog.
     * @param message the message to show
     * @param listener the click listener
     * @param cancelListener the cancel listener
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and switches on which button was pressed;
        // dismissing the dialog by back or outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the play and pause buttons based on the play state.
     * @param started true if the player is started
     */
    private void updatePlayPauseButtons(boolean started) {
        // Playing requires both a started player and the service playing this activity's list, so
        // a list playing elsewhere still shows the play button here.
        boolean playing = started && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev661033.app964542.R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible at a time; hiding with GONE lets the
            // visible one take the shared slot.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev661033.app964542.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the permission dialog for WRITE_SETTINGS permission, which is required to set the
     * ringtone.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Save the request for handling it later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(com.mivorio.dev661033.app964542.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive opens the system screen for granting write-settings access;
                        // request code 50 is matched in onActivityResult. Any other button clears
                        // the pending request so a later result cannot act on stale values.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this app's own entry on the settings
                                // screen, so it has to match the application id.
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing without a button press clears the pending request the same
                        // way the negative button does.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets the elapsed time text
     * @param time the time
     */
    private void setCurrentTimeText(String time) {
        // The view is looked up once and cached; later calls reuse it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Colors the toolbar, and text in the title bar and toolbar.
     * @param textShade the new text color for the toolbar, or -1 to use the theme's color.
     */
    private void applyToolbarTheme(int textShade) {
        int themeResId;

        // -1 asks for the theme color: the toolbar theme attribute is resolved and its primary
        // color used; if there is no such theme, textColor keeps its previous value, which starts
        // as the field's initial color.
        if (textShade == -1) {
            themeResId = ThemeUtils.getThemeAttribute(this, com.mivorio.dev661033.app964542.R.attr.toolbar_theme);
            if (themeResId != 0) {
                textShade = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeResId));
                textColor = textShade;
            }
        } else {
            textColor = textShade;
        }

        // The accent starts as the text color and is replaced by the theme's accent when the theme
        // exists, with textColor passed in as the fallback.
        accentTint = textColor;
        themeResId = ThemeUtils.getThemeAttribute(this, com.mivorio.dev661033.app964542.R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentTint = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeResId), textColor);
        }

        ImageView playImage = (ImageView) findViewById(com.mivorio.dev661033.app964542.R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape from its alpha channel and replaces its color with
            // the tint.
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(com.mivorio.dev661033.app964542.R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(com.mivorio.dev661033.app964542.R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }

        TextView elapsedTimeText = (TextView) findViewById(R.id.time_current);
        if (elapsedTimeText != null) {
            elapsedTimeText.setTextColor(textColor);
        }

        ImageView stopImage = (ImageView) findViewById(com.mivorio.dev661033.app964542.R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the specified playlist item as a sound.
     * @param trackIndex the track index to set as the sound.
     * @param type RingtoneManager.TYPE_RINGTONE for a ringtone.
     * RingtoneManager.TYPE_NOTIFICATION for the notification sound.
     * RingtoneManager.TYPE_ALARM for an alarm sound.
     */
    private void setMediaAsSound(int trackIndex, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and telephony for ringtones; the first failure shows a toast naming the
        // sound type where one applies.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // A live stream has no finite file to save, so it is refused for every sound
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // SetRingtoneService does the work from the item, the playlist folder and
                        // the type; it reports back through the broadcasts SetRingtoneReceiver
                        // listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the textview for the current track title
     * @param title the title
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so onSaveInstanceState and the
        // Stopped and now-playing handling see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts playing the requested track.
     * @param trackIndex the track number to play
     */
    private void playTrack(int trackIndex) {
        // The index is set on this activity's list before the service receives it, so the service
        // starts from the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter lookup doubles as the index check; a position it cannot resolve, or no bound
        // service, leaves playback unchanged.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // startService keeps the service running beyond the binding, and the play action
            // carries the track index to start from.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes syncPlaybackUi look it up again and write the
            // service's now-playing text, which it does only when the view is null.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind; onServiceConnected then calls
            // syncPlaybackUi.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Gets a toast-ready name for the requested sound type.
     * @param type the sound type to get
     * @return returns a string name for the requested type
     * @throws IllegalArgumentException if type is invalid
     */
    private String getSoundTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types map to a name; any other value throws, and the
        // callers here pass only those three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.mivorio.dev661033.app964542.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.mivorio.dev661033.app964542.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = com.mivorio.dev661033.app964542.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String buildEventName() {
        // Lower-casing the literal gives radio, so the result is radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Requests a playlist expansion.
     */
    private void expandPlaylist() {
        // Builds a bare playlist holding only path, modes and id, publishes it to the manager, and
        // passes the four resource array ids so the manager fills it in and saves the result to
        // the playlist file.
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257274.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257274_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257274/radio_playlist_964542_661033_257274";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // Published before startService so it is in place when the manager handles the expand
        // intent.
        Radio257274_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev661033.app964542.R.array.Radio257274_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev661033.app964542.R.array.Radio257274_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev661033.app964542.R.array.Radio257274_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev661033.app964542.R.array.Radio257274_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257274_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Updates the RecyclerView adapter with the current playlist and restores the list position.
     */
    private void refreshPlaylistView() {
        // Nothing to show before onCreate has set up the recycler view.
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its three listeners; later calls only
        // swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.mivorio.dev661033.app964542.R.layout.audio_list_row_radio257274));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences is this activity's own preference file, separate from the getPrefs file;
        // listIndex is written by savePlaybackState.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }

        // Autoplay is resolved here when the playlist arrives after the service has bound;
        // onServiceConnected covers the opposite order.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same precedence as in onServiceConnected: stopped, or paused while playing a
                // different list. Example: the service is playing another station, so needsPlay is
                // false and nothing is taken over.
                boolean needsPlay = audioService.isStopped()
                        || audioService.isPaused() && !isCurrentPlaylist;

                if (needsPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean needsPlay = audioService.isStopped()
                        || audioService.isPaused() && !isCurrentPlaylist;

                if (needsPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A shared file, separate from getPreferences, that holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the playlist mode. The stored mode comes first; the playlist and audio service
     * modes are only consulted when no mode is stored.
     * @return returns a valid mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored string is the enum constant name written by setPlaylistMode, so valueOf turns
        // it back into the mode; a name that matches no constant would throw.
        SharedPreferences prefs = getPrefs();
        String stored = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;

        // With nothing stored, the mode is taken from this activity's playlist, then from the
        // service, then defaults to SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves information about the current playback state.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 when none is fully visible, is what
            // refreshPlaylistView scrolls back to.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        // The playlist's playback state is stored by enum name together with its
                        // current index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause or a
                    // refresh goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service is involved in playing the playlist for this activity.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a list equivalent to this one, whether it is playing,
        // paused or stopped; the receivers and the play/pause buttons use this as their gate.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Gets whether the activity can write to system settings. Always returns true if the
     * Android API is < 23 (pre-Marshmallow).
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on older versions write access is granted
        // at install time.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(Radio257274.this);
    }

    /**
     * Gets whether the device can make phone calls.
     * @return true if the app has telephony
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false. Example: a Wi-Fi-only tablet reports NONE, so the ringtone menu entry is hidden.
        return  (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Request a refresh animation when ready.
     */
    private void startRefreshAnimation() {
        // Before the options menu exists the request is remembered; onCreateOptionsMenu starts the
        // animation once the refresh item is created.
        progressWhenReady = (refreshMenuItem == null);

        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows the animation.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Stop the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels a request made before the menu existed.
        progressWhenReady = false;
    }

    /**
     * Updates the played time and play button based on the current audio service.
     */
    private void syncPlaybackUi() {
        // Does nothing unless the service is playing this activity's list.
        boolean playing = (audioService != null) && isPlayingCurrentPlaylist();
        if (playing) {
            if (audioService.hasTrack()) {
                // The title is only written when the cached view is null, which is the case after
                // playTrack and after onStop; otherwise the title broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int time = audioService.getPosition();

                String displayTime;
                // -1 from getPosition means no position, shown as 0:00.
                if (time != -1) {
                    displayTime = TimeFormatter.format(time);
                } else {
                    displayTime = "0:00";
                }
                setCurrentTimeText(displayTime);

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Starts the once-per-second progressUpdater loop while the service is
                    // playing.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                String time = "0:00";
                setCurrentTimeText(time);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist to file through the playlist manager service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257274.PlaylistManager.action.SAVE", null, this, Radio257274_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257274_playlist.json");
        // Published to the manager before it is started with the SAVE action; the PLAYLIST_SAVED
        // broadcast is received but not acted on.
        Radio257274_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track and
     * playback state in sync with the playlist the service was playing.
     * @param newPlaylist the new playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field to the new list before calling, so the matches
        // check below compares the service's list with newPlaylist itself.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the lists do not match and the service's list is not the same as the new one
                // either, the service is playing another list and is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the track the service is on in the new list.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is kept when its item at that index is the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by URI. Example: the service is on index 4
                    // but that track moved to 6, so indexOf finds 6.
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new list's current index as
                    // it is.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service's state so the rows show playing or paused correctly for the
                // new list.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever the service exists, including when it had no list, so the service
            // always ends up holding the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the playlist shuffle mode
     * @param shuffleMode the shuffle mode to set
     * @param message the message to show, or null to not show a message
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is applied to this list, to the service's list and to the preferences, so the
        // next getPlaylistMode call and the next build both see it.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by name, which getPlaylistMode reads back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so changes made there happen silently.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the playlist repeat mode.
     * @param repeatMode the repeat mode to set
     * @param message the toast message, or null to not show a message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service is told through its own setter; this list's field is updated separately
            // just below.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // PlaylistManagerReceiver sets loaded and expanded playlists to OFF regardless of
                // this stored value.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is created and reused, so repeated shuffle or repeat taps replace its text
            // instead of queuing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the status text
     * @param item the item to build the text from
     * @return returns the status text
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            // A titled item becomes the title followed by any non-empty album, artist and year in
            // parentheses, joined by commas. Example: title T, artist R and year Y give T (R, Y);
            // title alone gives just T.
            String trackName = item.title;
            if ((trackName != null) && (trackName.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = trackName + " (";

                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;

                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = trackName;
                }

                // A shareable URI is appended after a space; an item without a title falls back to
                // its URI alone.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to string, even when it is empty.
        return getString(com.mivorio.dev661033.app964542.R.string.listening_to, nowPlaying);
    }

    /**
     * Requests permission to write external storage, and sets the sound if permission is granted.
     * @param requestCode 1 for setting as a ringtone, 2 for a notification sound
     * or 3 for an alarm sound
     */
    private void setAsSound(int requestCode, int trackIndex) {
        // The pending values are stored first because the permission answer arrives later in
        // onRequestPermissionsResult, where they pick the track.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown when the system reports the user has already declined
            // once; the positive button then makes the real request with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode doubles as the permission request
                                // code, so onRequestPermissionsResult maps 1, 2 and 3 back to the
                                // sound type.
                                ActivityCompat.requestPermissions(Radio257274.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(getString(com.mivorio.dev661033.app964542.R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request WRITE_EXTERNAL_STORAGE permission to save the sound file.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With storage permission already granted the sound is set immediately; 1, 2 and 3
            // select ringtone, notification and alarm.
            switch (requestCode) {
                case 1:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending request after setting the sound. Pending variables are only set when a request has been made.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Implements PlaylistAdapter.ItemClickListener. Responds to an item
     * selection.
     * @param position the position to handle
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if (position < 0) {
            return;
        }

        // Just tell the service to play.
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Implements PlaylistAdapter.ContextMenuListener. Creates the context menu
     * for the track list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu entry uses the group id for the action and the item id for the track position;
        // onContextItemSelected decodes both.
        Playlist playlist = this.playlist;

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                // Track info is offered only when the row has an item; the header falls back to a
                // generic title otherwise.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.mivorio.dev661033.app964542.R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio, matching the check in
                // setMediaAsSound.
                if (canSetRingtone && hasTelephony()) {
                    menu.add(1, position, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_ringtone);
                }

                if (canSetNotificationSound) {
                    menu.add(2, position, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_notification_sound);
                }

                if (canSetAlarmSound) {
                    menu.add(3, position, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_alarm_sound);
                }

                if (canShare) {
                    menu.add(4, position, 0, com.mivorio.dev661033.app964542.R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Override parent behavior.
     * @return Radio to log stats under the common activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // All radio screens report under this shared type, while the title below tells them apart.
        return "Radio";
    }

    /**
     * Override parent behavior.
     * @return the activity title, to get more specific stats for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev661033.app964542.R.string.Radio257274_activity_title);
    }

    /**
     * Override parent behavior.
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns a list of class names to search for in the manifest for the parent of this
     * activity. The parent is the one mapped to this one so we can use the
     * parent's meta data, such as theme and name.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a resource array and are matched against
        // the manifest.
        return getResources().getStringArray(com.mivorio.dev661033.app964542.R.array.activity_000_classes);
    }

    /**
     * Override standard play/stop button behavior.
     * @param view the view which was clicked
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Dispatch is by view id; ids not listed here are ignored.
        switch (view.getId()) {
            case com.mivorio.dev661033.app964542.R.id.play:
                if (audioService != null) {
                    // Play hands this list to the service and starts it at the list's current
                    // index, or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case com.mivorio.dev661033.app964542.R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case com.mivorio.dev661033.app964542.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case com.mivorio.dev661033.app964542.R.id.prev:
                // When the service plays this list, previous and next go to the service; otherwise
                // only the highlighted track in this list moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Make the highlight track item the new current track when not playing this playlist in the audio service.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case com.mivorio.dev661033.app964542.R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Make the highlight track item the new current track when not playing this playlist in the audio service.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case com.mivorio.dev661033.app964542.R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getPlaylistMode, not on the list's field alone.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev661033.app964542.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev661033.app964542.R.string.audio_shuffle_is_off));
                }
                break;

            case com.mivorio.dev661033.app964542.R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev661033.app964542.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev661033.app964542.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev661033.app964542.R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Handles the context menu selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu; -1 marks an entry that
        // did not come from this list, which goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; its onPrepareDialog reads
        // trackInfoItem to start the fetch, so the item must be set before showDialog.
        if (groupId == 6) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;

        switch (groupId) {
            case 1:
                // Groups 1 to 3 need write-settings access first: with it the sound is set through
                // setAsSound, without it the settings screen is opened and the request finishes in
                // onActivityResult.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setAsSound(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setAsSound(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setAsSound(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            case 4:
                // Group 4 shares the row's now-playing text, with the app name as a fallback, or
                // shows a toast when the playlist or item is missing.
                if (canShare) {
                    int errorId = -1;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(com.mivorio.dev661033.app964542.R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            errorId = com.mivorio.dev661033.app964542.R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = com.mivorio.dev661033.app964542.R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    } else if (errorId > 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }

                    return true;
                }
                break;
            // Group 11 downloads a track and plays it when done; only downloadable items that are
            // not live streams qualify, and anything else falls through with no action.
            case 11: {
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The two PendingIntents use separate request codes from IdGenerator, so
                        // neither replaces the other or one made for another track.
                        int playRequestCode = IdGenerator.next();
                        String title = audioItem.title;
                        // The play intent names the track, player type, playlist id and manager
                        // prefix, plus a PendingIntent that reloads the playlist file, so whoever
                        // fires it can restore the list before playing.
                        Intent pendingIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                        pendingIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                        pendingIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            pendingIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", playlist.id);
                        }
                        pendingIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257274_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            pendingIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio257274_PlaylistManager.createLoadIntent(this, "Radio257274_playlist.json");
                        pendingIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, pendingIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service queues the download directly; otherwise the
                            // cache service is started with a download intent that carries the
                            // same play intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // On failure the method returns early, skipping the analytics calls
                            // after the switch.
                            return true;
                        }
                    }
                }
            }
            break;

            case 12: {
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Group 12 only downloads, through the bound service or with an intent
                        // that has autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
            }
            break;

            case 13: {
                Playlist playlist = this.playlist;
                // Group 13 cancels only through a bound cache service; there is no intent
                // fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;

            case 19: {
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Group 19 deletes the cached file, through the bound service or with a
                        // delete intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
            }
            break;

            case 14:
            // Groups 14 and 15 both just play the selected track.
            case 15: {
                // Start playing the selected track through the audio service.
                playTrack(trackIndex);
            }
            break;

            case 16: {
                Playlist playlist = this.playlist;
                // Groups 16 and 17 pause or stop only when the selected row is the service's
                // current track in this same list; otherwise they fall through with no action.
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;

            case 17: {
                Playlist playlist = this.playlist;
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;

            case 18: {
                Playlist playlist = this.playlist;
                boolean changed = false;
                // Group 18 rewinds: for the service's current track the service position and the
                // cached progress are both reset; for another track only the cached progress is,
                // and only when the cache service is bound.
                if ((audioService != null) && (playlist != null)){
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                }

                // The early return needs both a change and an adapter; otherwise control falls
                // through to the common return below.
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every case that ends in break reaches this point and reports the menu item as handled.
        buildEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Handle option selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case com.mivorio.dev661033.app964542.R.id.refresh: {
                // Refresh the playlist.
                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case com.mivorio.dev661033.app964542.R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, com.mivorio.dev661033.app964542.R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            // These two cases leave handled false, so after the mode changes the item is also
            // passed to the base class.
            case com.mivorio.dev661033.app964542.R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case com.mivorio.dev661033.app964542.R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case com.mivorio.dev661033.app964542.R.id.repeat_mode_off: {
                // Repeat changes need a list; without one the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case com.mivorio.dev661033.app964542.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case com.mivorio.dev661033.app964542.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case com.mivorio.dev661033.app964542.R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            case com.mivorio.dev661033.app964542.R.id.share: {
                String msg = "";

                // With a track in the service, the message is its now-playing text, unless that is
                // the no_track placeholder, followed by the current item's shareable URI if it has
                // one.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0)) {
                        // Make the share message
                        if (!trackName.equals(getString(com.mivorio.dev661033.app964542.R.string.no_track))) {
                            msg = getString(com.mivorio.dev661033.app964542.R.string.listening_to, trackName);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(com.mivorio.dev661033.app964542.R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                // Start a share activity
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
            }
            break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Save the instance state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys must match the ones onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's ScrollView at save time, since only the view
        // knows it.
        if (showingTrackInfo && (trackInfoView != null)) {
            View wrapper = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.scrollview);
            if (wrapper != null) {
                trackInfoScrollY = wrapper.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Prepares options menus.
     * @param menu the menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Create the options menu
     * @param menu the menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The share item is always shown as an action with an icon, or removed when share is off;
        // the refresh item is kept only when needRefresh is set.
        menuInflater.inflate(com.mivorio.dev661033.app964542.R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev661033.app964542.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(com.mivorio.dev661033.app964542.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // The item is cached for the animation calls, and a request made before the menu
            // existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes startRefreshAnimation defer again instead of touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends in the base class's three-argument overload rather than the standard one.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad once the base class signals the delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev661033.app964542.R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Dialog 2 copies the stored fields into its views; each of the artist, album, year,
            // stream status and description rows shows its heading, divider and text only when the
            // value is non-empty, and hides all three otherwise.
            case 2: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.title_text);
                    if (text != null) {
                        // An empty or missing title is shown as the track_has_no_title string.
                        text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(com.mivorio.dev661033.app964542.R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.artist_heading);
                    View line = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.album_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.year_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.description_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(com.mivorio.dev661033.app964542.R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout has given the
                            // ScrollView its content height; scrolling earlier would be clamped.
                            final ScrollView scrollView  = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Dialog 3 starts the fetch for trackInfoItem: live streams query the stream, assets
            // are read from the APK, and anything else is queried remotely; each path reports back
            // to showTrackInfo or TrackInfoResultCallback.
            case 3: {
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URI equals the stored lastBadHtml skips the query and
                        // shows empty info straight away.
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        TrackInfoResultCallback callback = new TrackInfoResultCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;

                            try {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder f and URI a.mp3 give f/a.mp3; a null or empty
                                // folder uses the URI as it is.
                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(filename);
                                task.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AssetLoadFailedRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // Without an item there is nothing to fetch, and a runnable is posted to clear
                    // the track info state.
                    handler.post(new ClearTrackInfoRunnable(this));
                }
            }
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children; the dialog itself is created once and reused.
                trackInfoView = inflater.inflate(com.mivorio.dev661033.app964542.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState and onPrepareDialog
                                // from treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.mivorio.dev661033.app964542.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only does anything while a fetch is running; removeDialog
                        // drops the dialog so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        // Any other id goes to the base class.
        return super.onCreateDialog(id);
    }

    /**
     * Handles the start of an activity returning to this parent activity with
     * an activity result.
     * @param requestCode The integer request code originally supplied to
     * startActivityForResult(), allowing you to identify who this
     * result came from.
     * @param resultCode The integer result code returned by the child activity
     * through its setResult().
     * @param data An Intent, which can return result data to the caller
     * (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen; the code rechecks canWriteSettings instead
        // of using resultCode, and continues the pending request only if access was granted.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Handle request to make the ringtone.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Responds to requestPermissions() during onRequestPermissionResult.
     * @param requestCode the original requestCode in the requestPermissions() call
     * @param permissions the requested permissions.
     * @param grantResults the access results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; an empty result array, as when
        // the request is interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request after handling the result. Pending variables are only set when a request has been made.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so it does not report to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle resume from stopped state.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status expands again, and a SAVED
        // one reloads with a one-day limit, 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257274_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Handle resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the activity as retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change and cleared in onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Handle pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are saved each time the activity leaves the
        // foreground.
        savePlaybackState();
        retaining = false;
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The user's player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags guard against a second bind while one is pending; onStop clears them after
        // unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receiver for the audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the broadcast receiver for the set ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register the broadcast receiver for the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257274.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the UI up to date when the service is already bound; a new binding updates it
        // again in onServiceConnected.
        syncPlaybackUi();
    }

    /**
     * Handle stop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio257274_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds only when bound and resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Clearing the cached views makes later calls look them up again, which also makes
        // syncPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Also clears a deferred animation request.
        stopRefreshAnimation();
    }

    /**
     * Colors the music controls when the toolbar swatch is ready.
     * @param swatchColor the background color, or -1 if none
     * @param swatchTextColor the text color
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means the swatch has no background color, so only the text colors are applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(com.mivorio.dev661033.app964542.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Create the content view.
     */
    @Override
    protected void setContentView() {
        // Supplies the base class with the layout for this screen.
        setContentView(com.mivorio.dev661033.app964542.R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent checker decides whether the parent activity can be reached, passing the
        // material style name.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Update the playlist when it is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handle the receipt of the broadcast.
         * @param context the context
         * @param intent the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both replace the playlist; NOT_LOADED falls back to expanding;
            // SAVED is ignored; ERROR reads a status name.
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app964542.Radio257274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the playlist
                boolean isSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the fallback uses the old list's or the
                // service's mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist currentPlaylist = Radio257274_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    // Loaded lists always start with repeat off and the current shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is saved again straight away through the manager.
                    savePlaylist();

                    // A service that was on the old list, or had none, is moved to the new one.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // Restarts the paused blinker, since the paused broadcast may have come before
                    // this list existed.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                }
            } else if ("com.mivorio.dev661033.app964542.Radio257274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from resources by expanding
                // it.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Replace the playlist
                boolean isSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist currentPlaylist = Radio257274_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when the manager returns no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app964542.Radio257274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev661033.app964542.Radio257274.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs an exact PlaylistStatus constant name; only ERROR_EXPANDING
                    // changes the UI, by stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Handle changes in audio cache service actions.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Handle audio cache broadcasts
         * @param context the context
         * @param intent the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handle changes in the UI when the audio service state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handle audio service broadcasts
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts from the service are ignored unless it is playing this activity's list,
            // so another station's playback never changes this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState constant name, turned back into the enum
                // here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blinker and
                    // resets progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String time = "0:00";
                        setCurrentTimeText(time);
                        break;
                    }

                    // Stopped resets progress, shows the play button and clears the title unless
                    // it is already the no_track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.mivorio.dev661033.app964542.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String time = "0:00";
                        setCurrentTimeText(time);

                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(com.mivorio.dev661033.app964542.R.string.no_track))) {
                            String initialText = "";
                            setTrackTitle(initialText);
                        }
                        break;
                    }

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Playing resyncs the UI, which also restarts the progress loop, and stops the
                    // blinker with the time left visible.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // Update any visible track lists
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after every state change so the highlighted track reflects
                // it.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 and drives both the seek bar and the
                    // time text.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    String time;
                    seekBar.setProgress(seekPosition);
                    time = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(time);
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    String time;
                    time = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(time);

                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track placeholder; a non-empty one is
                // blanked while the service is stopped and the title is not already the
                // placeholder. Example: stopped with title T, a new text X still shows empty.
                if ((track == null) || (track.length() == 0)) {
                    track = getString(com.mivorio.dev661033.app964542.R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(com.mivorio.dev661033.app964542.R.string.no_track))) {
                    track = "";
                }

                setTrackTitle(track);
            } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the title text.
                String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Dummy receiver for the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Default receiver for set ringtone broadcasts
         * @param context the context
         * @param intent the intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone service results are matched, and neither changes anything.
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Task to synchronize the cache state of the playlist items.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

        /**
         * The activity.
         */
        Radio257274 activity;

        /**
         * Cancelling does nothing beyond what AsyncTask already does; onPostExecute checks
         * isCancelled instead.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] voids) {
            // The boolean result is boxed so it fits the raw AsyncTask's Object result type.
            return new Boolean(doSync());
        }

        @Override
        protected final void onPostExecute(Object alreadyInForeground) {
            // Only update if data is changed though.
            if (!isCancelled()) {
                // Redraws the list only when the sync changed some cache state and the task was
                // not cancelled.
                if ((Boolean) alreadyInForeground) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * The activity field must be set before execute, since every step reads the playlist and
         * both services through it.
         */
        private boolean doSync() {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // With caching off, cacheExists is false for every item, so each cached flag is
                // cleared and each DOWNLOADED entry is reset to NONE.
                boolean keepOffline = CacheSettings.isCacheEnabled();
                boolean keepDownloading = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item serves as a value no row
                    // matches, so no row counts as current.
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop also checks isCancelled so a cancel ends it early.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A flagged item loses its flag when the file name is empty or
                                    // the file is missing from the cache path.
                                    boolean cacheExists = keepOffline && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cacheExists) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check whether the local file is available
                                    boolean cacheExists = keepOffline && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    // A DOWNLOADED item without the flag gets it when its file
                                    // exists and is reset to NONE when it does not; either way the
                                    // list changed.
                                    if (cacheExists) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        // The downloaded file is gone.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With downloading enabled, queued items that are still
                                // downloadable and not live streams are started again.
                                if (keepDownloading && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Resume the queued download, if it is still valid.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's state; a stopped service skips the update with
                            // continue.
                            if (isCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState itemState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        itemState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        itemState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    itemState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(url, itemState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and file checks run, with no playing states
                    // to correct.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                boolean cacheExists = keepOffline && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (cacheItem.cached) {
                                    if (cacheExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheExists) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    // Radio257274$15 and Radio257274$16 written out; other stations have classes of these names.
    static final class StreamInfoCallback implements StreamInfoTask.ResultListener
    {
        final Radio257274 radio;
        final AudioItem item;

        StreamInfoCallback(Radio257274 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(StreamInfo info)
        {
            // showTrackInfo posts its work to the activity's handler, so this callback never
            // touches views directly.
            radio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String html, int problem)
        {
            // only the two HTML problem codes keep the response
            if (problem != -3 && problem != -1)
            {
                return;
            }
            // Storing the response makes isNewBadHtml return false for that same string, so the
            // next request for it shows empty info without querying.
            radio.lastBadHtml = html;
        }
    }

    /**
     * Receives file metadata for a track: it dismisses the progress dialog, fills the info fields
     * from the metadata or with blanks when there is none, and opens dialog 2.
     */
    static final class TrackInfoResultCallback implements TrackInfoCallback
    {
        final Radio257274 radio;
        final AudioItem item;

        TrackInfoResultCallback(Radio257274 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // The progress dialog is dropped before the results are shown, so the next request
            // creates a fresh one.
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.trackInfoTitle = item.title;
            if (info != null)
            {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            }
            else
            {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // File tracks have no stream status, so that row stays hidden.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            // Clearing the item tells onSaveInstanceState that no request is pending any more.
            radio.trackInfoItem = null;
            radio.showDialog(2);
        }
    }
}
