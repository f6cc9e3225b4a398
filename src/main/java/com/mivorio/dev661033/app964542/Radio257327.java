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
 * Receives clicks from the control buttons through onClick, and row clicks and row context-menu
 * requests through the two PlaylistAdapter listener interfaces; refreshTrackList passes this
 * activity to the adapter in each of those three roles.
 */
public class Radio257327 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarSwatch;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
     * both share paths pass it to AppInfo.getAppName to build the fallback text when there is
     * nothing else to share.
     */
    int appNameRes = -1;

    // Request codes
    protected static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Permission request codes; each is both the code handed to ActivityCompat.requestPermissions
     * and the value held in pendingRequestCode, and onRequestPermissionsResult and
     * requestAndSetSound map 1, 2 and 3 to the ringtone, notification and alarm types of
     * RingtoneManager. They share numbers with the context-menu groups below, but the two sets are
     * never tested in the same switch.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;

    /**
     * The sound request waiting on a settings screen or permission dialog: the request code above
     * and the playlist index of the chosen track. -1 in either means nothing is pending;
     * onActivityResult resumes the request only when both are set, and each path of the flow ends
     * by resetting both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Player type code written into audioService.playerType and into the PLAYER_TYPE extras of the
     * bind and play requests this screen sends.
     */
    private static final int EXO_PLAYER = 3;
    private PlayerType playerType = PlayerType.STREAM;

    // Context menu group IDs
    static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Context-menu group IDs: onCreateItemContextMenu adds each row entry with one of these as its
     * group and the track's playlist index as its item ID, and onContextItemSelected switches on
     * the group to pick the action and reads the index back from getItemId.
     */
    static final int CONTEXT_MENU_NOTIFICATION = 2;
    static final int CONTEXT_MENU_ALARM = 3;
    static final int CONTEXT_MENU_SHARE = 4;
    static final int CONTEXT_MENU_TRACK_INFO = 6;
    static final int CONTEXT_MENU_CACHE_PLAY = 11;
    static final int CONTEXT_MENU_CACHE_QUEUE = 12;
    static final int CONTEXT_MENU_CACHE_CANCEL = 13;
    static final int CONTEXT_MENU_PLAY = 14;
    static final int CONTEXT_MENU_START_PLAYBACK = 15;
    static final int CONTEXT_MENU_PAUSE = 16;
    static final int CONTEXT_MENU_STOP_PLAYBACK = 17;
    static final int CONTEXT_MENU_RESET_PLAYBACK = 18;
    static final int CONTEXT_MENU_CACHE_DELETE = 19;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog IDs for showDialog and onCreateDialog; showing DIALOG_LOAD_TRACK_INFO is what
     * starts the metadata fetch, because onPrepareDialog launches the task, and its result
     * replaces that dialog with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_LOAD_TRACK_INFO = 3;

    /**
     * Set in onServiceConnected from the binder; serviceBound is true from connection until onStop
     * or disconnection, and serviceStarting keeps onStart from binding again while a bind it
     * started still waits for its callback.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Bound cache service; while it is null the cache actions fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader cacheLoader;

    /**
     * State of the track info dialog. The strings and scroll offset are written to the saved
     * instance state and read back in onCreate, so a recreated activity can refill the dialog in
     * onPrepareDialog; trackInfoView is the inflated dialog body that both onPrepareDialog and
     * onSaveInstanceState search for child views.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's URI by isNewInfoUrl; a URI that differs from it makes the load
     * dialog fetch fresh stream statistics, one equal to it is shown at once without them.
     */
    volatile String lastInfoUrl;
    /**
     * Track whose info is being loaded; set from the context-menu choice and cleared by
     * showTrackInfo, a failed asset open or a cancelled progress dialog. A non-null value in the
     * saved state makes onCreate request the playlist with an age limit of 0.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;

    // Playlist
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it gates the
     * refresh action, the save in onStop and the reload in onRestart. autoPlayOnStart, next, asks
     * for track 0 to play once on a fresh launch that did not come from a notification.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheSyncTask;

    // ActionBar items
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it; saved with the instance state. needRefreshAction decides
     * whether the refresh menu item is kept at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast statusToast = null;
    private String statusText;

    /**
     * Both start as white with alpha 0xDF; applyToolbarColor replaces them with the toolbar
     * theme's primary and accent colours, and toolbarColor is the one applied to the player
     * controls.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarTintColor = 0xDFFFFFFF;

    /**
     * Switches for the row context-menu entries; none is reassigned anywhere in the class, so with
     * these values a row's menu offers at most the track-info and share entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareButtonVisible = true;

    /**
     * blinkOn is the visibility the next blink tick applies. mainHandler is created with the
     * activity on the main thread, so anything posted to it runs there even when the poster is on
     * another thread.
     */
    private boolean blinkOn = false;
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display as read in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none; the first of
     * onServiceConnected and refreshTrackList to run with both a playlist and a service uses it
     * and resets it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder svc) {
            // The binder is taken to be a ServiceBinder whose serviceRef leads to the
            // AudioService. The UI is refreshed from the service's state before the playlists are
            // reconciled, and a service paused on this playlist restarts the time blink.
            audioService = (AudioService) ((ServiceBinder) svc).serviceRef.get();
            serviceBound = true;
            showsTimeDisplay();
            refreshPlayerUi();
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // Reconciling the two playlists: if the service holds a non-empty list that isSameAs
            // ours, the activity adopts the service's instance and points the adapter at it; if
            // the service holds none or an empty one, ours is handed over; a different non-empty
            // list in the service is left playing untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p != null) && (p.size() != 0)) {
                    // Service already holds this playlist
                    if (playlist.isSameAs(p)) {
                        // From here the activity and the service share this one object, so a
                        // current index or state changed through either is seen by the other.
                        playlist = p;
                        audioService.playerType = EXO_PLAYER;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(p);
                    }
                } else {
                    // Initializing service with playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = EXO_PLAYER;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // Pending auto-play, consumed once: an explicit AutoPlayTrack index wins over
                // autoPlayOnStart, and playback starts only when the service is stopped, or paused
                // on some other playlist. Example: launched with AutoPlayTrack 2 while the service
                // is stopped, playTrack(2) runs; if the service is already playing anything,
                // nothing starts, yet both flags are still cleared.
                boolean playlistIsRunning = playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsRunning)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsRunning)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder svc) {
            // Takes the cache service from the binder, switches it to the "audio_cache.dat" cache
            // and prefetches the cache file named after this screen.
            audioCacheService = (AudioCacheService) ((ServiceBinder) svc).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257327_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
            isCacheEnabled();
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkOn and then flips it, so the time text alternates between
            // shown and hidden; stopBlinking forces it back to VISIBLE after stopping the timer.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position and, while the service reports playing, reposts itself one second
     * later on whichever view it updated; once playback stops the chain ends, and refreshPlayerUi
     * restarts it on the next refresh.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition gives -1 when there is no position; the bar then receives -1 and
                    // the text shows "0:00" instead of a formatted negative time.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    showsTimeDisplay();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(formatTime(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text of the form "title (album, artist, year)" with empty parts left out, then
     * passes it through the listening_to string. Example: title "Morning", no album, artist
     * "Band", year "1999" gives "Morning (Band, 1999)"; with no album, artist or year the
     * parentheses are dropped. An item with no title falls back to its URI, and a null item, or
     * one with neither title nor URI, yields listening_to formatted with "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String str = item.title;
            if ((str != null) && (str.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasShoutcast = ((shoutcast != null) && (shoutcast.length() > 0));
                if (hasAlbum || hasArtist || hasShoutcast) {
                    str += " (";
                    if (hasAlbum) {
                        str += album;
                        if (hasArtist) {
                            str += ", " + artist;
                        }
                        if (hasShoutcast) str += ", " + shoutcast;
                    } else if (hasArtist) {
                        str += artist;
                        if (hasShoutcast) str += ", " + shoutcast;
                    } else if (hasShoutcast) {
                        str += shoutcast;
                    }
                    str += ")";
                }
                // For a live stream the stream URI is appended after a space, so the stream
                // address travels with the text.
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    if (str.length() > 0) str += " ";
                    str += url;
                }
                nowPlaying = str;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Fixed switches for this screen; each returns a constant, so for instance
     * setAutoPlay(isCacheEnabled()) always passes false and getDefaultRepeatMode always yields
     * OFF.
     */
    private static boolean showsArtwork() {
        return false;
    }

    private static boolean showsTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Applied to each playlist delivered by the manager broadcasts, whatever repeat mode was last
     * saved under REPEAT_MODE.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Positions from the service go unchanged to TimeFormatter.format; refreshPlayerUi calls the
     * formatter directly.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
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
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257327_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores the track-info and menu state from the saved bundle,
     * reads the launch extras, then builds the playlist from resources, asks the manager to load
     * the saved file, or waits for a load already running; the service itself is bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used to register and unregister all three receivers in onStart and onStop;
        // LocalBroadcastManager only carries broadcasts sent within this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257327_activity_title);

        // Set up player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only until it is inflated; inflating replaces it with the radio_controls
        // layout, and setInflatedId(NO_ID) leaves the inflated root with whatever id its own
        // layout gives it. If inflation yields nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubContents = stub.inflate();
            if (stubContents == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get player controls
        if (playButton == null) {
            // The buttons are looked up lazily and wired only when found, so a layout lacking one
            // of them still works; updatePlayPauseButtons repeats the same lookup.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes cannot change the RecyclerView's own size, which lets it skip a full
        // relayout when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet resolved.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // Check savedInstanceState
        boolean loadInfo = false;
        // Restoring after recreation: a saved pendingItem means a metadata load was under way, so
        // loadInfo forces the playlist request below to use an age limit of 0; the saved status
        // text goes back on the title line at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loadInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check intent
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on first creation, so recreating the activity
            // after rotation does not restart the track, and a launch flagged fromNotification
            // suppresses the track-0 auto-play. Example: a first launch without extras gives
            // autoPlayTrack -1 and autoPlayOnStart true; any recreation gives -1 and false.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // Load or expand playlist
        if (!Radio257327_PlaylistManager.isLoading(this)) {
            // No saved file
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257327_track_types, R.array.Radio257327_track_files);
            // With no load running, expandable resources lead to a request for the saved playlist
            // file, and the refresh action is enabled.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 86400 * 1000 = 86,400,000 ms, one day, which fits in an int
                // before widening to long; it drops to 0 while track info is shown or still
                // loading.
                long maxAge = (showingTrackInfo || loadInfo) ? 0 : (86400 * 1000);
                loadPlaylist(maxAge);
            } else {
                // No expand list, just create playlist directly
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio257327/radio_playlist_964542_661033_257327";
                builder = builder.withResources(this, R.array.Radio257327_track_files,
                        R.array.Radio257327_track_titles, R.array.Radio257327_track_descriptions,
                        R.array.Radio257327_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // Has saved file
            if (savedInstanceState == null) {
                // A load is already running, so no new request is sent and the result arrives
                // through PlaylistManagerReceiver after onStart registers it. A fresh instance
                // recomputes the expandable flag; a recreated one keeps the values restored above.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257327_track_types, R.array.Radio257327_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is restarted while the manager is still expanding; before the menu
            // exists this only sets startProgressWhenReady.
            if (Radio257327_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded into contentAdLayout here and again from onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor for the toolbar theme's primary colour; onToolbarSwatchReady
        // may replace it later.
        applyToolbarColor(-1);
    }

    /**
     * Play order priority: the PLAYLIST_MODE value saved by setPlayOrder, then the current
     * playlist's mode, then the service's, and SEQUENTIAL when none exists. The stored string
     * comes from name(), so valueOf turns it back into the same constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String stored = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playOrder = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 comes back when no row is completely visible, as with an empty list; it is stored
            // as 0 so refreshTrackList scrolls to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            // getPreferences gives a file private to this activity class, separate from the shared
            // file returned by getPrefs; commit writes synchronously, so the values are stored
            // before the caller continues.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * -1, which is also the int value of opaque white 0xFFFFFFFF, means take the toolbar theme's
     * primary colour; when the theme attribute is missing (id 0) toolbarColor keeps its previous
     * value. The tint colour is the theme's accent derived from toolbarColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarTheme = ThemeUtils.loadTheme(this, toolbarThemeId);
                toolbarColor = ThemeUtils.getPrimaryColor(toolbarTheme);
                color = toolbarColor;
            }
        } else {
            toolbarColor = color;
        }

        toolbarTintColor = toolbarColor;
        int toolbarThemeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarTheme = ThemeUtils.loadTheme(this, toolbarThemeId);
            toolbarTintColor = ThemeUtils.getAccentColor(toolbarTheme, toolbarColor);
        }

        // Tint player controls
        ImageView playView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape from its alpha and fills it with toolbarColor; the title
        // and time text get the same colour so all controls match.
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 is ignored; otherwise it becomes the control bar's background, and the
        // text colour goes to applyToolbarColor, where -1 again means the theme colour.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the bar with its own icon when shareButtonVisible, otherwise removed
        // from the menu.
        if (shareButtonVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set and is remembered in
        // refreshItem so startRefreshAnimation can expand it; a spinner requested before the menu
        // existed starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true without reaching the superclass; the two shuffle items
     * change the order but leave handled false, so they are also offered to
     * super.onOptionsItemSelected, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position and playback state, then asks the manager to
                // expand the playlist again from resources; PLAYLIST_EXPANDED later swaps it in.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text priority: the service's now-playing text, unless it is empty or the
                // no_track placeholder, plus the stream URI for a live stream; else the playlist's
                // current item through buildNowPlayingText; else listening_to with the app name.
                // Example: a service playing a live stream with text "Jazz" and URI U shares
                // listening_to("Jazz") followed by " U".
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String str = audioService.getNowPlayingText();
                    if ((str != null) && (str.length() > 0)
                            && !str.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, str);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.type.isLiveStream()) {
                        String url = item2.uri;
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(item2);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Stop goes through the service's stop action as a start command, the same way the
            // stop button does.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Back from the system write-settings screen: resultCode is not consulted; the grant is
     * re-checked with canWriteSettings. If granted and both pending fields are set, the request
     * resumes with the stored code and track index; if not granted, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    requestAndSetSound(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                // grantResults can be empty when the request was interrupted, so its length is
                // checked before reading entry 0, which is the result for WRITE_EXTERNAL_STORAGE,
                // the only permission asked for. The track index comes from pendingRequestArg, set
                // before the request went out.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear pending action
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when non-null; onCreate treats its presence as a load in
        // progress.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved again.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed by the manager's status:
     * expanded again when it reports EXPANDED, or reloaded from file with an 86,400,000 ms (one
     * day) age limit when it reports SAVED. The ad is refreshed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257327_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed and binds without starting it;
        // serviceStarting keeps a repeated onStart from binding again before onServiceConnected.
        // The intent carries the START action and player type extra, but binding does not deliver
        // it to onStartCommand.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", EXO_PLAYER);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for audio service's broadcasts
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null, so it is never
            // registered twice; onStop unregisters all three and clears the fields.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Register for SetRingtoneService's broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Register for PlaylistManager's broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev661033.app964542.Radio257327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev661033.app964542.Radio257327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev661033.app964542.Radio257327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev661033.app964542.Radio257327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev661033.app964542.Radio257327.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Make sure player controls show track position
        refreshPlayerUi();
    }

    /**
     * Saves the list position and playback state whenever the screen leaves the foreground;
     * retainingConfig is reset here and set again by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Runs only when the activity is torn down for a configuration change, so retainingConfig is
     * true only during that teardown.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save playlist metadata if it was expanded
        if (playlistExpandable && !Radio257327_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is written back to its JSON file unless the manager is
            // already saving or expanding it.
            savePlaylistFile();
        }
        // Cancelling stops the background loop at its next isCancelled check, and onCancelled runs
        // instead of onPostExecute, so no redraw follows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from service
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Unregister broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these view references makes refreshPlayerUi write the title again and
        // resetSeekBar look the bar up again after a restart; the spinner is stopped and
        // startProgressWhenReady cleared.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A running metadata task is cancelled and the pending item and service reference dropped
     * before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Asks the manager to read the playlist file; it answers with PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, on which the receiver falls back to expandPlaylist. maxAge is passed
     * through in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257327.PlaylistManager.action.LOAD",
                null, this, Radio257327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257327_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager gets a playlist shell, carrying path, expand mode, shuffle and repeat settings,
     * through the static setCurrentPlaylist, and the four resource array IDs through the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257327.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257327_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio257327/radio_playlist_964542_661033_257327";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio257327_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257327_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257327_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257327_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257327_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257327_playlist.json");
        // SAVE_AFTER_EXPANDING asks for a save once expanded; the PLAYLIST_EXPANDED handler,
        // unlike the PLAYLIST_LOADED one, sends no save request of its own. The spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist rather than the
     * intent, so it is set before startService; the intent only names the file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257327.PlaylistManager.action.SAVE",
                null, this, Radio257327_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257327_playlist.json");
        Radio257327_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Player events
    @Override
    public void onClick(View view) {
        // Play hands the activity's playlist to the service, then starts the play action with the
        // current index, or 0 when there is no playlist. Pause and stop only send the matching
        // action; all three do nothing while audioService is null.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = EXO_PLAYER;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", EXO_PLAYER);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next move the service when it holds this playlist; otherwise only
                // the local selection moves and the rows are redrawn, with nothing played.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, so the saved preference, not the list's own
                // field, decides which way it flips.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced in
                // a status toast; a missing playlist or null mode counts as OFF, so the first tap
                // selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions are ignored, so playTrack only sees indexes from 0 up.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        // viewId is the row's playlist index. Nothing is added for an index outside the list; an
        // index with no item gets the generic title and no info entry, and the ringtone entry also
        // needs telephony.
        if ((playlist != null) && playlist.isValidIndex(viewId)) {
            AudioItem track = playlist.getItem(viewId);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, viewId, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(CONTEXT_MENU_RINGTONE, viewId, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, viewId, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, viewId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, viewId, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuIndex = item.getItemId();
        // Item IDs hold track indexes from the row menu; -1 marks entries that did not come from
        // it, and those go to the superclass.
        if (menuIndex != -1) {  // Track list context item
            int id = item.getGroupId();
            switch (id) {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Only records the track and shows the progress dialog;
                            // onPrepareDialog picks pendingItem up and starts the fetch.
                            pendingItem = trackItem;
                            showDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                    break;
                // Sound entries: with write-settings access the storage permission step runs at
                // once, otherwise the settings screen is requested first and onActivityResult
                // resumes. The entry is reported handled even when a later step fails.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetSound(REQUEST_PERMISSION_SET_RINGTONE, menuIndex);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, menuIndex);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetSound(REQUEST_PERMISSION_SET_NOTIFICATION, menuIndex);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_SET_NOTIFICATION, menuIndex);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestAndSetSound(REQUEST_PERMISSION_SET_ALARM, menuIndex);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_SET_ALARM, menuIndex);
                        }
                        return true;
                    }
                    break;
                // Shares text built from the chosen row rather than from what is playing; a
                // missing item or playlist shows a toast and falls through to the final return
                // true.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(menuIndex);
                            if (item2 != null) {
                                String nowPlaying = buildNowPlayingText(item2);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Download then play: the play request is wrapped in a PendingIntent to
                // AudioService carrying index, player type, playlist id, manager action prefix, an
                // optional title and a nested PendingIntent that reloads the playlist file, and
                // that PendingIntent goes to the cache service with the download. Live streams and
                // non-downloadable tracks are skipped.
                case CONTEXT_MENU_CACHE_PLAY:
                    // Download the track and play it when ready
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuIndex);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct: with flags 0, a reused code and an intent equal apart from
                            // extras would make getService return the earlier PendingIntent with
                            // its old extras, because extras do not count in that comparison.
                            int requestCode = IdGenerator.next();
                            Playlist curPlaylist = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", menuIndex);
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", EXO_PLAYER);
                            if (curPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
                                        curPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257327_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio257327_PlaylistManager.createLoadIntent(this,
                                    "Radio257327_playlist.json");
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(track.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI",
                                            track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_QUEUE:
                    // Queue track for download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuIndex);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Queue uses the same direct call or intent fallback, with AUTOPLAY
                            // false so nothing plays after the download.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_CANCEL:
                    // Cancel track download
                    if ((playlist != null) && (audioCacheService != null)) {
                        // Cancelling works only through the bound cache service; with no binding
                        // the entry does nothing yet is still reported handled.
                        AudioItem track = playlist.getItem(menuIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;
                // Delete removes the cached copy, directly or through a DELETE intent when the
                // cache service is not bound.
                case CONTEXT_MENU_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev661033.app964542.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                // Both play entries start the chosen track the same way a row tap does.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_START_PLAYBACK:
                    playTrack(menuIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXT_MENU_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop apply only when this playlist is the service's and the
                        // chosen row is its current track; any other row falls through and is
                        // still reported handled.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                            // Selected track is the current one
                            audioService.playerType = EXO_PLAYER;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP_PLAYBACK:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                            // Selected track is the current one
                            audioService.playerType = EXO_PLAYER;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                // Reset: for the service's current track the position is reset in the service and
                // the cached progress set to 0; for another track only the cached progress is
                // reset, which needs the cache service. Rows are redrawn when anything changed.
                case CONTEXT_MENU_RESET_PLAYBACK:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                            // Selected track is the current one, stop and reset position
                            audioService.playerType = EXO_PLAYER;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(menuIndex), 0);
                            }
                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(menuIndex), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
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
        } else {    // Main context item
            return super.onContextItemSelected(item);
        }
        // Every handled group that did not return earlier ends here as consumed, including those
        // whose conditions failed.
        return true;
    }

    /**
     * Managed dialogs are created once per ID and cached by the activity until removeDialog;
     * onPrepareDialog runs on every show and fills them in.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        switch (which) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated body is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState; both OK and cancel clear showingTrackInfo so it is saved as
                // closed.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_LOAD_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The progress dialog is removed, not just dismissed, so the next
                        // showDialog builds a fresh one; this happens only while a task is
                        // running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOAD_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(which);
        }
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        switch (which) {
            case DIALOG_TRACK_INFO:
                // Each optional field's heading, divider line and text are shown together when the
                // value is non-empty and hidden together otherwise; the title alone falls back to
                // track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set track name, or replace with default if empty
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Set artist, or hide
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Set album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Set year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Set shoutcast data
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    // Set description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable so it runs after
                            // the current dialog setup finishes; trackInfoScrollY is 0 for freshly
                            // loaded info and the saved offset after recreation.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_LOAD_TRACK_INFO: {
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    // A live stream whose URI differs from lastInfoUrl gets a StreamInfoTask for
                    // its statistics; one already known is shown at once with StreamInfo.empty().
                    // Each path ends in showTrackInfo.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewInfoUrl(trackItem.uri)) {
                            pendingItem = trackItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTaskListener() {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo) {
                                    showTrackInfo(trackItem, streamInfo);
                                }
                            });
                            infoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                            break;
                        }
                        // Info for this stream is already known
                        showTrackInfo(trackItem, StreamInfo.empty());
                        break;
                    }
                    // Other tracks read their own metadata, from the packaged asset file or from
                    // the remote URI, and report through the same listener.
                    pendingItem = trackItem;
                    TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                        @Override
                        public void onTrackInfo(StreamInfo streamInfo) {
                            showTrackInfo(trackItem, streamInfo);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        infoTask = assetTask;
                        try {
                            String assetPath = trackItem.uri;
                            // Assets are opened relative to the playlist folder when it is set:
                            // folder "radio" and uri "a.mp3" give "radio/a.mp3".
                            String playlistFolder = (playlist != null) ? playlist.folder : null;
                            if ((playlistFolder != null) && !"".equals(playlistFolder)) {
                                assetPath = playlistFolder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog swap is posted to the main
                            // handler so it runs after this prepare call returns, and the dialog
                            // then shows only the plain title and description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_LOAD_TRACK_INFO);
                                        showTrackInfo(trackItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote metadata
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                } else {
                    // No item to load info for
                    if (mainHandler != null) {
                        // Nothing to load, as when the pending item was cleared before the dialog
                        // was shown again; the empty progress dialog is removed once this prepare
                        // call returns.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_LOAD_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called from the task listener; it clears the task state at once and posts the dialog swap to
     * the main thread, where the fields are filled, the scroll reset to the top and the details
     * dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOAD_TRACK_INFO);
                    applyTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewInfoUrl(item.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String metadataStr;
        // StreamInfo.empty() is compared by reference, so passing empty() yields the plain title and
        // an empty statistics block.
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            // Stream case: the title gets the current song after a blank line. Example: item
            // "Station" and song "Tune" give "Station", two line separators, then "Tune"; an empty
            // song title leaves just "Station".
            String lineSep = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online; the lines after it list current and unique
            // listeners, peak, maximum and bitrate, one per line.
            String status = getString(streamInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            metadataStr = status
                    + lineSep + getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + lineSep + getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners)
                    + lineSep + getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners)
                    + lineSep + getString(R.string.metadata_bitrate,
                    streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            metadataStr = "";
        }
        // The stream statistics go into trackInfoShoutcast; artist, album and year are always
        // blanked so onPrepareDialog hides those sections, and the description comes from the
        // playlist item.
        trackInfoShoutcast = metadataStr;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URL counts as already known, so such a stream is shown without fetching statistics.
     */
    private boolean isNewInfoUrl(String url) {
        if ((url != null) && !url.equals(lastInfoUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Selects the index in the playlist, then reads the track through the adapter; with no
     * adapter, no item or no service, only the selection changes. Otherwise the service gets the
     * playlist and a play action for the index, with auto-play off.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = EXO_PLAYER;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView makes refreshPlayerUi write the new now-playing text; when
            // the service is not yet bound, the same intent is used to bind and onServiceConnected
            // refreshes instead.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Updates only when the service holds this playlist. The title is rewritten only when
     * trackTitleView is null, that is after playTrack, onStop or first use; the time shows the
     * position or "0:00", polling starts one second later while playing, and the buttons follow.
     */
    private void refreshPlayerUi() {
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * statusText keeps the last title for the saved state and for the no_track comparisons in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Clears the bar when it can be found and always resets the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only when the time view is known, and then leaves it visible so it is not stuck hidden
     * mid-blink.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A file counts as cached only with a bound cache service, a non-empty name and an existing
     * file at the service's cache path.
     */
    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Records the request, then: with storage permission missing it either explains first, when
     * ActivityCompat says a rationale should be shown, or asks at once, and
     * onRequestPermissionsResult finishes the job; with permission already held it starts the
     * ringtone service now and clears the pending state.
     */
    private void requestAndSetSound(int requestCode, int menuIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = menuIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Clear pending action
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio257327.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    }
                                    default:
                                        // Clear pending action
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear pending action
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    startSetRingtoneService(menuIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION:
                    startSetRingtoneService(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM:
                    startSetRingtoneService(menuIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear pending action
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony when the type is RINGTONE; each failure shows its own toast. The
     * item, playlist folder and type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int menuIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(menuIndex)) {
                    item = playlist.getItem(menuIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private static String getEventName() {
        return ("Radio").toLowerCase() + "_" + "event";
    }

    /**
     * Below API level M (23) there is no runtime grant, so the answer is true; from M on it is
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return !((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && !Settings.System.canWrite(this));
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing several; null or
     * empty text shows nothing.
     */
    private void showStatusToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * The mode goes to the service, the local playlist and the REPEAT_MODE preference; a toast
     * appears only for a non-empty message, so menu changes, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showStatusToast(msg);
        }
    }

    /**
     * Shared file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the order on the local playlist and on the service's, which may be the same object, and
     * saves it under PLAYLIST_MODE, where getPlaylistMode reads it first.
     */
    private void setPlayOrder(Playlist.ShuffleMode ordering, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = ordering;
        }
        Playlist list = (audioService != null)
                ? audioService.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = ordering;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", ordering.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showStatusToast(msg);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony present; otherwise any phone type
        // other than NONE counts.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Remembers the request, then asks the user; OK opens the system write-settings screen for
     * this package with REQUEST_WRITE_SETTINGS so onActivityResult can resume, and cancel or
     * dismissal clears the request.
     */
    private void requestWriteSettings(int requestCode, final int menuIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = menuIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Clear pending action
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev661033.app964542"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                // Clear pending action
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending action
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With the menu built, the refresh item's action view is expanded as the spinner; before that,
     * the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startProgress;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            // Menu not ready yet, start once it is created
            startProgress = true;
        }
        startProgressWhenReady = startProgress;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Playing only counts when the service holds this playlist, and exactly one of play and pause
     * is visible. Example: playing true on this list hides play and shows pause; playing true on
     * another list shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first call installs the adapter with this activity as its three listeners and the radio
     * row layout; later calls swap the playlist in. The list then scrolls to the position saved by
     * savePlaylistState.
     */
    private void refreshTrackList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio257327));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to last shown position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start pending auto play
        if ((playlist != null) && (audioService != null)) {
            // Same once-only auto-play rule as in onServiceConnected; whichever runs first with
            // both a playlist and a service consumes the request.
            if (autoPlayTrack >= 0) {
                boolean playlistIsRunning = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsRunning)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean playlistIsRunning = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsRunning)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list; if the service holds no playlist, the
        // new one is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service list still matches the old one, only the playback state is
                // copied. Otherwise the new list is handed over only when it isSameAs the
                // service's list; a different playlist in the service is left alone by returning
                // early.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played;
                    // otherwise the item is looked up in the new list by identity, then by URI.
                    // Example: the service plays URI U with index -1, and U sits at position 5 of
                    // the new list, so 5 becomes current. An invalid result leaves the new list's
                    // own index.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if ((serviceIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copies the service's playback state onto the new list before it is handed over,
                // so the rows show it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = EXO_PLAYER;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Every broadcast is ignored while the service holds a different playlist, so playback started
     * from another screen does not touch this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Don't update UI if another playlist is playing
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // valueOf needs an exact constant name; a missing state extra makes it throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                // Preparing shows the new title, the pause button and a zeroed time; Stopped
                // resets the bar and blanks the title unless it holds the no_track placeholder;
                // Playing does a full refresh; Paused shows play and blinks the time. Rows are
                // redrawn after any state.
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        showsArtwork();
                        showsTimeDisplay();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(formatTime(pos));
                } else {
                    showsTimeDisplay();
                    int pos = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(pos));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped and
                // the title holds anything but that placeholder, even the "" set on Stopped, new
                // text is blanked, so a stopped player keeps an empty title line.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                // Errors replace the title line with the service's message; TRACK_CHANGED causes
                // no change.
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's static current playlist with the default repeat
     * mode and the saved order, reconcile it with the service and rebuild the list; NOT_LOADED
     * falls back to expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257327.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: true when the service holds no playlist or
                // the old one, and only then is the service given the new list below.
                boolean mediaIsPlaying = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
                                playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playOrder = getPlaylistMode();
                Playlist p = Radio257327_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    // The loaded list is saved back to the file straight away; the EXPANDED branch
                    // has no such call.
                    savePlaylistFile();
                    if (mediaIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = EXO_PLAYER;
                    }
                    showsArtwork();
                    showsTimeDisplay();
                    refreshPlayerUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257327.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean mediaIsPlaying = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
                        playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playOrder = getPlaylistMode();
                Playlist p = Radio257327_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    if (mediaIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = EXO_PLAYER;
                    }
                    isCacheEnabled();
                }
                // The spinner stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev661033.app964542.Radio257327.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev661033.app964542.Radio257327.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING changes the UI, by stopping the spinner; a status name
                    // outside PlaylistStatus makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the rows' cache states with the files on disk and with the service's playback, in
     * the background. host must be set before execute, since nothing else assigns it, and the
     * worker thread reads the activity's fields through it; onPostExecute redraws the rows on the
     * main thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257327 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Update cache states of the playlist's tracks
            Playlist currentPlaylist = host.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((currentPlaylist != null) && (host.audioCacheService != null)) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean enableAudioQueue = CacheSettings.isDownloadEnabled();
                if (host.audioService != null) {
                    // True when the service holds this playlist, whatever its state; otherwise a
                    // placeholder from AudioItem.empty() stands in for the current track.
                    boolean isMediaPlaying = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem currentTrack = isMediaPlaying
                            ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int n = host.playlist.size();
                    // The loop checks isCancelled each step, so cancellation from onStop ends it
                    // early.
                    for (int index = 0; index < n && !isCancelled(); index++) {
                        AudioItem item = host.playlist.getItem(index);
                        if (item == null) continue;
                        String urlString = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (host.audioCacheService.isDownloaded(urlString)) {
                            CacheItem cacheItem = host.audioCacheService.getCacheItem(urlString);
                            // A cached flag stays only while caching is enabled and its file
                            // exists. Example: the flag is set but the file was deleted, so the
                            // flag is cleared and changed becomes true.
                            if (cacheItem.cached) {
                                // Drop the flag if the cached file is gone
                                if (!(useCache && host.cacheFileExists(cacheItem.fileName))) {
                                    host.audioCacheService.setFlag(urlString, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry becomes flagged as cached when its file
                                // exists and caching is on, otherwise it drops back to NONE.
                                if (useCache && host.cacheFileExists(cacheItem.fileName)) {
                                    host.audioCacheService.setFlag(urlString, true);
                                } else {
                                    host.audioCacheService.setStatus(urlString, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Update download states for not-playing tracks
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED downloads are restarted when downloads are enabled; a PLAYING
                            // or STREAMING mark on any row other than the service's current track
                            // becomes STOPPED.
                            if (enableAudioQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    host.audioCacheService.download(item.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!isMediaPlaying || !isCurrentTrack)) {
                                host.audioCacheService.setStatus(urlString, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Update state of the current track
                        if (isMediaPlaying && isCurrentTrack) {
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other state it is skipped and changed
                            // stays as it was.
                            if (host.audioService.isPlaying()) {
                                if (host.audioService.isStreaming()) {
                                    host.audioCacheService.setStatus(urlString, CacheItem.CacheState.STREAMING);
                                } else {
                                    host.audioCacheService.setStatus(urlString, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!host.audioService.isPaused()) {
                                    continue;
                                }
                                host.audioCacheService.setStatus(urlString, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the cached flags are reconciled, by the
                    // same rules as above.
                    int n = host.playlist.size();
                    for (int index = 0; index < n && !isCancelled(); index++) {
                        AudioItem item = host.playlist.getItem(index);
                        if (item == null) continue;
                        String urlString = item.uri;
                        if (host.audioCacheService.isDownloaded(urlString)) {
                            CacheItem cacheItem = host.audioCacheService.getCacheItem(urlString);
                            if (cacheItem.cached) {
                                if (useCache && host.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                host.audioCacheService.setFlag(urlString, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (useCache && host.cacheFileExists(cacheItem.fileName)) {
                                    host.audioCacheService.setFlag(urlString, true);
                                } else {
                                    host.audioCacheService.setStatus(urlString, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean) result;
            // The redraw happens only for an uncancelled run that changed something, and only
            // while the list view exists.
            if (!isCancelled() && bool && (host.recyclerView != null)) {
                RecyclerView.Adapter<?> adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
