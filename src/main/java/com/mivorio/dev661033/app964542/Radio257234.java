/*
 * Drives a radio-style playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, previous and next to AudioService as
 * started-service intents, while also binding to it for direct calls. Loading, expanding and
 * saving the playlist go to Radio257234_PlaylistManager as intents, and the results come back as
 * local broadcasts that PlaylistManagerReceiver turns into the shown list. AudioServiceReceiver
 * turns service broadcasts into title, time, button and blinking updates, but only while the
 * service holds this activity's list. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them, so callbacks arrive only between those two calls. Setting a
 * track as a ringtone, notification or alarm sound passes through a chain of permission steps that
 * carries the request in pendingRequestType and pendingTrackIndex.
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
 * Activity for playing and displaying audio playlists.
 */
public class Radio257234 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The one file name sent with the save, load and expand requests, so what savePlaylist or an
     * expansion with SAVE_AFTER_EXPANDING writes is what loadPlaylist later asks for; the
     * play-and-download action also builds its load intent from it.
     */
    private static final String PLAYLIST_FILENAME = "Radio257234_playlist.json";

    /**
     * These three codes each serve twice: as the requestCode of the storage permission request and
     * as pendingRequestType, so onRequestPermissionsResult and onActivityResult can map an answer
     * back to a ringtone type. They must stay distinct from REQUEST_WRITE_SETTINGS, which
     * onActivityResult tests on its own.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; preparing
     * the wait dialog starts the info fetch, and the track-info dialog shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    // Context menu group ids.
    private static final int RINGTONE_MENU_ITEM = 1;
    /**
     * Each context-menu entry uses one of these as its group id and the track position as its item
     * id, which is how onContextItemSelected gets both the action and the track from a single
     * MenuItem.
     */
    private static final int NOTIFICATION_MENU_ITEM = 2;
    private static final int ALARM_MENU_ITEM = 3;
    private static final int SHARE_MENU_ITEM = 4;
    private static final int AUDIO_INFO_MENU_ITEM = 6;
    private static final int AUDIO_PLAY_DOWNLOAD_MENU_ITEM = 11;
    private static final int DOWNLOAD_MENU_ITEM = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ITEM = 13;
    private static final int PLAY_MENU_ITEM = 14;
    private static final int RESUME_MENU_ITEM = 15;
    private static final int PAUSE_MENU_ITEM = 16;
    private static final int STOP_MENU_ITEM = 17;
    private static final int RESET_CACHE_MENU_ITEM = 18;
    private static final int CLEAR_CACHE_MENU_ITEM = 19;

    /**
     * Bar colour from the latest palette swatch; it is written only when onToolbarSwatchReady
     * receives a value other than -1, and it is then painted behind the controls footer.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker is shared by every instance of this activity and outlives recreation.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created with the constructing thread's looper; showTrackInfo and the wait dialog's fallbacks
     * post their dialog work to it, so that work is queued on that looper rather than run inside
     * the caller.
     */
    private final Handler handler = new Handler();

    /**
     * The list shown by the adapter. On connect it can be swapped for the service's own instance
     * when both are the same list, after which index changes made on either side are visible to
     * the other.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback; serviceStarting is set as soon as
     * bindService is requested, so onStart does not bind again before the callback arrives. onStop
     * clears both, but only after an actual unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * True if audio files can be set as ringtones; false otherwise.
     */
    private boolean ringtoneAllowed = false;

    /**
     * True if audio files can be set as notification sounds; false otherwise.
     */
    private boolean notificationAllowed = false;

    /**
     * True if audio files can be set as alarm sounds; false otherwise.
     */
    private boolean alarmAllowed = false;

    /**
     * True if audio files can be shared to other apps; false otherwise.
     */
    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is kept and forced into the action
     * bar, or removed.
     */
    private boolean shareMenuEnabled = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set when the framework asks for a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance = false;

    private static boolean enabled = true;
    /**
     * Visibility phase for the blinking time label: each blinker tick shows the label when this is
     * true, hides it when false, and then flips the flag.
     */
    private boolean blinkState = false;

    /**
     * Toolbar refresh item, held only while needRefresh is true so the expand and collapse calls
     * can animate it; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist comes from expansion rather than fixed resources; it keeps the
     * refresh item in the menu and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Remembers a refresh animation requested while no menu item existed yet; onCreateOptionsMenu
     * replays it once the item is found, and stopRefreshAnimation clears it.
     */
    private boolean progressWhenReady;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; onRestart and onStop ask
     * the manager for work only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * True from the moment showTrackInfo opens the info dialog until the dialog is closed with OK
     * or cancelled. After recreation with it set, onCreate passes an age limit of 0 to
     * loadPlaylist.
     */
    boolean showingTrackInfo;

    private CacheLoader playerLoader;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallbacks use it to
     * get the app name.
     */
    int appNameRes = -1;
    /**
     * Footer tint and the accent derived from it; applyToolbarColor overwrites both on every call.
     */
    private int themeColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the current toast
     * instead of adding another.
     */
    private Toast toast = null;

    /**
     * Last text given to setTrackTitle; the service receiver compares it with the no-track string,
     * and it is saved so it can be written back into the title view after recreation.
     */
    private String statusText;

    /**
     * Values shown by the info dialog: showTrackInfo fills them, onPrepareDialog reads them, and
     * onSaveInstanceState stores them, so a dialog rebuilt after rotation shows the same text and
     * scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    View trackInfoView;

    /**
     * Item whose details are being fetched. It is set by the info menu action and cleared by
     * showTrackInfo, by a cancel or by an asset failure; if it is restored from saved state,
     * onCreate treats the fetch as interrupted and passes an age limit of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task; it is cancelled on destroy or when the wait dialog is cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Stream uri that isNewBadHtml compares against: when the info item's uri equals it, the
     * stream query is skipped and empty stream info is shown. Because the field is volatile, a
     * write on any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    // Caching service.
    private AudioCacheService audioCacheService;
    /**
     * cacheBound follows the cache connection; cacheTask, when set, is cancelled and dropped in
     * onStop.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    /**
     * Each receiver reference also serves as a registered flag: onStart registers a receiver only
     * while its field is null, and onStop unregisters it and sets the field back to null, so
     * registrations stay paired across start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts stay inside this process; the manager is set in onCreate, before onStart
     * can register receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Display rotation captured once in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is read only when there is
     * no saved state, so a recreation does not restart it; -1 means none, and it is reset to -1
     * once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for the default play of track 0. It is true only on a fresh launch that did not come
     * from a notification, and it is cleared once refreshList or the connection callback has
     * handled it with a service present.
     */
    private boolean autoPlayPending;
    /**
     * Sound type and track carried through the permission dialogs and the round trip to the
     * settings screen; -1 in either means no request is waiting.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from preferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Binding callback. It adopts the service's list or gives the service this list, so that both
     * work on one list, then refreshes the footer and carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; get() may return null, which the
            // later null checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            isRadio();
            updatePlaybackUi();

            // Restores the paused indicator on reconnect, because the receiver starts blinking
            // only when a Paused state broadcast arrives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list that is the same list is adopted, together with the
                // adapter. A different non-empty list is left in the service as it is. A null or
                // empty service list is replaced by this activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist object if it's the same playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }

                isCacheEnabled();

                // A track named by the launching intent wins over the default auto-play of track
                // 0. Both flags are reset so a later reconnect does not start playback again. As
                // in refreshList, playback starts only when the service is stopped, or paused on
                // another list.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist()));

                // Example: the service is paused on another list and the intent named track 4, so
                // canAutoPlay is true and track 4 plays; the early return keeps the track-0 branch
                // below from also running.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Without a named track, a fresh launch plays track 0 under the same condition. If
                // the service is busy with this list, nothing starts, but the request is still
                // dropped.
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is reset; the audioService reference stays set until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Cache binding callback. While audioCacheService is set, the download, cancel, delete and
     * reset menu actions call it directly; while it is null, most of them start AudioCacheService
     * with an action intent instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before this screen's own cache file is prefetched.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257234_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache connection also drops playerLoader.
            playerLoader = null;
            isCacheEnabled();
        }
    };

    // For blinking the current time indicator while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Called on each timer tick while playback is paused; stopBlinking stops the timer and
        // forces the label back to visible, so the label cannot stay hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // For updating progress bar.
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position and schedules itself again one second later only while the
        // service reports playing, so the loop ends by itself on pause or stop. It uses the seek
        // bar's message queue when a seek bar exists, and the time label's otherwise.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // getPosition returns -1 when no position is known; the bar still receives -1,
                    // which ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Path without a seek bar: only the time label is updated and used for
                // rescheduling.
                isRadio();
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(formatTime(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * These predicates return constants that fix this screen's behaviour: not a podcast, a radio,
     * shows now-playing text, caching off. As a result, every setAutoPlay(isCacheEnabled()) call
     * passes false.
     */
    private static boolean isPodcast() {
        return false;
    }

    private static boolean isRadio() {
        return true;
    }

    private static boolean showsNowPlaying() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Repeat mode forced onto every list the manager loads or expands, replacing whatever mode
     * that list carried.
     */
    private static Playlist.RepeatMode RepeatMode_OFF() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Formats a position for the time label through TimeFormatter; callers handle -1 themselves by
     * showing 0:00.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257234_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the analytics event name, radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives palette colours for the toolbar. A barColor of -1 leaves the footer background
     * alone; textColor is passed on, and applyToolbarColor reads -1 as a request to ask the theme.
     * Example: (-1, -1) changes no background and tints the controls with the toolbar theme's
     * primary colour when that theme resolves.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Sets up views, restores saved state, then chooses how the playlist is obtained: loaded
     * through the manager when it is expandable, built at once from resource arrays when it is
     * not, or left to a manager that is already busy. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257234_activity_title);

        // Replace the standard music controls footer with the radio controls.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsView != null) {
            View musicControls;
            // The stub's layout is changed to the radio controls before inflating; if inflation
            // returns null, the stub is hidden.
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated layout keeps the id of its own root instead of
            // taking one from the stub.
            musicControlsView.setInflatedId(View.NO_ID);
            musicControls = musicControlsView.inflate();

            if (musicControls == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not cached yet, and gets this activity as its
        // click listener; if the id is not in the layout, the field stays null and no listener is
        // set.
        if (playButton == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean trackInfoUpdated = false;

        // Keys read here must match those written in onSaveInstanceState, including the spelling
        // LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                trackInfoUpdated = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Saved status text is written straight back into the title view, so the footer shows
            // it before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();

        if (intent != null) {
            // Only a fresh launch reads AutoPlayTrack; when there is saved state it stays -1.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true; a launch with fromNotification
        // set, or any recreation, gives false, so neither refreshList nor the binding callback
        // plays track 0.
        this.autoPlayPending = savedInstanceState == null && ! fromNotification;

        // When the manager is idle, this screen decides how to get its list. When the manager is
        // loading or expanding, its result will arrive as a broadcast, so only flags are set here.
        if (! Radio257234_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257234_track_types, R.array.Radio257234_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The age limit for the saved playlist is 0 while the info dialog is open or an
                // info fetch was interrupted; otherwise it is 86400000 ms, which is 24 hours.
                long requestMaxAgeMillis = showingTrackInfo || trackInfoUpdated ? 0L : 86400000L;
                loadPlaylist(requestMaxAgeMillis);
            }
            else {
                // A list that is not expandable is built at once from four parallel resource
                // arrays and shown, so no manager broadcast is awaited.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257234/radio_playlist_964542_661033_257234";
                expander = expander.withResources(this, R.array.Radio257234_track_files, R.array.Radio257234_track_titles, R.array.Radio257234_track_descriptions, R.array.Radio257234_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // On recreation the saved playlistExpandable and needRefresh values are kept; only a
            // fresh launch recomputes them. The refresh animation starts only while expanding, not
            // while loading.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257234_track_types, R.array.Radio257234_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio257234_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read once; if no display is returned, it stays -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the toolbar theme's primary colour.
        applyToolbarColor(-1);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Turns audio service broadcasts into footer updates. Every broadcast is ignored unless the
     * service currently holds this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Only handle broadcasts for this activity's playlist.
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);

                // The state extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for any other string, and for null.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the service's now-playing text, shows the pause button,
                    // stops blinking and resets the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // On stop the title is blanked unless it already shows the no-track text,
                    // which then stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing refreshes the title and time through updatePlaybackUi, which also
                    // starts the one-second progress loop.
                    case Playing:
                        isPodcast();
                        isRadio();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused brings back the play button and starts the blinking label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update playlist icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Row icons depend on playback state, so every state change redraws the whole
                // list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Update the position indicator.
                if (seekBar != null) {
                    // The new position comes in the SEEK_POSITION extra and is 0 when the extra is
                    // absent.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else {
                    isRadio();
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                showsNowPlaying();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");

                // Example: an empty or missing text shows the no-track string. A non-empty text
                // that arrives while the service is stopped, and while the title shows anything
                // other than no-track, is replaced by an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(intentAction)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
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
            String intentAction = intent.getAction();

            if (! "com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist becomes this activity's list,
     * with repeat off and the stored shuffle mode, and is synced to the service and shown.
     * PLAYLIST_NOT_LOADED starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                boolean autoPlayNow = false;

                // Decided against the old list before it is replaced: the list is handed to the
                // service directly only when the service has no list or has this same list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    autoPlayNow = true;
                }

                Playlist.RepeatMode playlistRepeatMode = RepeatMode_OFF();
                Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();

                // The manager passes its result through a static getter; a null result leaves the
                // current list in place.
                Playlist loadedPlaylist = Radio257234_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    // Syncing first keeps the service's current track in the new list, so
                    // refreshList then compares against the updated service list; the loaded list
                    // is afterwards saved again through savePlaylist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // autoPlayNow can only be true when audioService was non-null at the check
                    // above, so this direct call has a service.
                    if (autoPlayNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isPodcast();
                    isRadio();
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    isCacheEnabled();
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // A failed load falls back to expanding from resources, which in turn starts the
                // refresh animation.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Playlist was just expanded, or re-expanded.
                boolean autoPlayNow = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    autoPlayNow = true;
                }

                Playlist.RepeatMode playlistRepeatMode = RepeatMode_OFF();
                Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio257234_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (autoPlayNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                // The animation stops even when the manager returned no playlist, ending the
                // spinner started by expandPlaylist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            }
            else if ("com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant. Only expansion errors
                    // change the UI, because only an expansion starts the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status) {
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On return from the stopped state, an expandable list is expanded again if the manager
     * reports EXPANDED, or reloaded with the 24-hour age limit if it reports SAVED; any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257234_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels a running info task and clears the references before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved first row, then carries out a pending
     * auto-play if a service exists. Example: with autoPlayTrack 3 and the service stopped, track
     * 3 plays and both flags reset; with the service busy on this list, nothing plays but the
     * flags are still cleared. With no service, the flags stay set for the binding callback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter;
        adapter = recyclerView.getAdapter();

        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257234));
        }
        else {
            adapter = recyclerView.getAdapter();

            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // listIndex is written by savePosition into this activity's own preferences file; it
            // is 0 if never saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! isSameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! isSameList)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing is pending, so the method leaves without touching the flags.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode comes from the stored PLAYLIST_MODE first, then the current list's mode, then
     * the service's, and finally SEQUENTIAL. A stored value that is not a ShuffleMode name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, plus the list's playback state and current index. The
     * layout manager returns -1 when no row is fully visible, and that is stored as 0. commit
     * writes synchronously before it returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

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
     * True only when both objects exist and the service's list is the same list as this one; it
     * gates broadcasts, forwarding of previous and next, and UI refreshes.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From Build.VERSION_CODES.M on, writing system settings needs a user grant that
     * Settings.System.canWrite checks; on older versions it is always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A device with no telephony manager counts as having telephony; only a manager that reports
     * PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it stores the request
     * in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * The label is forced visible after stopping, because the timer may stop during its hidden
     * phase; nothing happens if the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The seek bar is looked up on demand, because onStop drops the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes title, time and buttons from the service, but only when the service holds this
     * list. The title is refreshed only when trackTitleView is null, which playTrack and onStop
     * arrange. While the service is playing, the progress loop is posted one second ahead.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();

                if (currentTime != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: the service plays item X at index 2 of its old copy; the new list has an entry
        // inserted before it, so X is at 3. indexOf finds 3, with the uri as fallback, and the new
        // list's current index becomes 3. If the service holds an unrelated list, nothing is
        // handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.ensureInitialized();

                // When the service list matches this activity's field, the index search is skipped
                // and only the state copy and hand-over remain.
                if (! currentPlaylist.matches(playlist)) {
                    if (! currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The stored index is kept only while it still points at the item the service
                    // is playing; otherwise the item is searched for, first as an object and then
                    // by uri.
                    int trackIndex = currentPlaylist.getCurrentIndex();

                    // The playlist could have changed, so find the current item in it.
                    if (trackIndex == -1 || ! AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index that was not found (-1) is not valid, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied so the adapter shows the matching icon.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The list itself goes through the manager's static setter; the intent carries only the action
     * and the file name.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.action.SAVE", null,
                this, Radio257234_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", Radio257234.PLAYLIST_FILENAME);

        Radio257234_PlaylistManager.setCurrentPlaylist(playlist);

        startService(managerIntent);
    }

    /**
     * Asks the manager to load the saved list under the given age limit; the outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.action.LOAD", null, this, Radio257234_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", Radio257234.PLAYLIST_FILENAME);
        managerIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Gives the manager a list built from path and modes only, passes the four resource array ids
     * to expand from, asks it to save afterwards, and starts the refresh animation. The result
     * comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257234_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257234/radio_playlist_964542_661033_257234";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio257234_PlaylistManager.setCurrentPlaylist(expander.build());

        managerIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257234_track_files);
        managerIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257234_track_titles);
        managerIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257234_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257234_track_types);
        managerIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", Radio257234.PLAYLIST_FILENAME);
        managerIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        startRefreshAnimation();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one track. Every entry uses the position as its item id and the action
     * as its group id. With the field defaults, ringtone, notification and alarm are off and share
     * is on, so a valid item gets track info and share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_INFO_MENU_ITEM, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs telephony, the same check that setTrackAs makes.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_MENU_ITEM, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(NOTIFICATION_MENU_ITEM, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ALARM_MENU_ITEM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_MENU_ITEM, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Moves the list cursor, then sends the service's play action with the track index. The item
     * is taken from the adapter; if the adapter has no item there, or there is no service, only
     * the cursor moves. Without a connection yet, bindService is requested and the UI refresh is
     * left to the connection callback.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            trackItem = adapter.getItem(trackIndex);
        }

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes the next updatePlaybackUi refresh the title
            // text.
            trackTitleView = null;

            if (! serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Both view setters look up their view on demand and do nothing when its id is missing from
     * the layout.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so it can still be saved and restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    /**
     * When the flag is true and the service holds this list, the pause button shows and play is
     * hidden; in every other case play shows and pause is hidden. Callers pass true while playing
     * or preparing, and false while paused or stopped.
     */
    private void updatePlayPauseButtons(boolean paused) {
        boolean thisTrackPlaying = paused && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (thisTrackPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (thisTrackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, which may be a different list, and
     * stores it as PLAYLIST_MODE so that getPlaylistMode returns it next time. A null or empty
     * toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to this list through its field,
     * and is stored as REPEAT_MODE. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Footer button handler. Play, pause and stop send the service's own action intents. Previous
     * and next are forwarded only when the service holds this list; otherwise they just move this
     * list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View button) {
        int viewId;

        if (button != null) {
            viewId = button.getId();
        }
        else {
            return;
        }

        // Handle the play/pause buttons in the Radio controls.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Play resumes at the list's current index; with no list, the index sent is 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // Without this list in the service, previous moves only the local cursor; with no list
            // at all, an error toast appears.
            if (isPlayingThisPlaylist()) {
                // Forward processing to audio service for other transport controls.
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // Forward processing to audio service for other transport controls.
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads getPlaylistMode, so a stored preference decides the current state
            // ahead of the list's own field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a list without a
            // mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Acts on a context-menu choice: the group selects the action and the item id gives the track
     * position. Groups that break out of the switch still reach the final return true, so only
     * unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuType;

        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        menuType = item.getGroupId();

        switch (menuType) {
            case RINGTONE_MENU_ITEM:
                if (ringtoneAllowed) {
                    // Settings access is checked first. If granted, the storage-permission step
                    // follows; if not, the write-settings dialog opens and onActivityResult
                    // resumes the request afterwards.
                    if (canWriteSettings()) {
                        requestTrackAs(REQUEST_SET_RINGTONE, index);
                        return true;
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, index);
                        return true;
                    }
                }
                break;

            case NOTIFICATION_MENU_ITEM:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestTrackAs(REQUEST_SET_NOTIFICATION_SOUND, index);
                        return true;
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, index);
                        return true;
                    }
                }
                break;

            case ALARM_MENU_ITEM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestTrackAs(REQUEST_SET_ALARM_SOUND, index);
                        return true;
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, index);
                        return true;
                    }
                }
                break;

            case SHARE_MENU_ITEM:
                // Shares the chosen track's now-playing text as plain text; a missing list or item
                // shows an error toast instead of starting the share.
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String currentText = buildNowPlayingText(audioItem);

                            if (currentText.length() == 0) {
                                currentText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, currentText);
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Only records the item and shows the wait dialog; onPrepareDialog starts the actual
            // fetch.
            case AUDIO_INFO_MENU_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_WAIT);
                    }
                }
                return true;

            case AUDIO_PLAY_DOWNLOAD_MENU_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    // Only items that are downloadable and not live streams qualify.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // A new request code keeps this PendingIntent apart from earlier ones that
                        // wrap an equal intent, so an earlier pending download keeps its own
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the index, player type, playlist id, manager
                        // prefix, the title if it is non-empty, and a PendingIntent that asks the
                        // manager to load this screen's saved list file.
                        Intent autoPlayIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);

                        autoPlayIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);

                        if (localPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", localPlaylist.id);
                        }

                        autoPlayIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257234_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio257234_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                        // With the cache service bound, the download is queued directly; otherwise
                        // a DOWNLOAD intent with AUTOPLAY true carries the same pending intent.
                        if (autoPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            }
                            else {
                                // Service isn't bound, so send a new one.
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // A null PendingIntent ends in an error toast.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case DOWNLOAD_MENU_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Plain download: a direct call when the cache service is bound, else a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }

                        // Service isn't bound, so send a new one.
                        Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case CANCEL_DOWNLOAD_MENU_ITEM:
                // Cancelling needs the bound cache service; without it, nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case PLAY_MENU_ITEM:
            case RESUME_MENU_ITEM:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case PAUSE_MENU_ITEM:
                // Pause and stop act only when the service holds this list and the position is
                // valid; the position does not select which track gets paused or stopped.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);

                    return true;
                }
                break;

            case STOP_MENU_ITEM:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);

                    return true;
                }
                break;

            // Reset rewinds the service when it holds this list and sets the cached progress for
            // the track's uri to 0; the rows are redrawn when either step was applied.
            case RESET_CACHE_MENU_ITEM:
                if (audioService != null && playlist != null) {
                    boolean handled = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }

                        handled = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Clear deletes the track's cached file through the bound service, or with a DELETE
            // intent when the service is not bound.
            case CLEAR_CACHE_MENU_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }

                        // Service isn't bound, so send a new one.
                        Intent deleteIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds a share line from the item. Example: title Song, artist A, no album and year 1999
     * give Song (A, 1999); album B and year 1999 without an artist give Song (B, 1999); a year
     * alone gives Song (1999). A live stream adds a space and its uri; an empty title falls back
     * to the uri or an empty string. The result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (! hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                text = audioItem.type.isLiveStream() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The share item is forced into the action bar when enabled. The refresh item is kept only
     * while needRefresh is true, and then any deferred animation request is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that end with result false, including both shuffle items after they change the mode,
     * are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch( item.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            // Share text comes from the service's now-playing text when it is real, with the uri
            // added for live streams; else from the list's current item; else from a line with the
            // app name.
            case R.id.share:
                String currentText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        currentText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.type.isLiveStream()) {
                        if (currentText.length() > 0) {
                            currentText += " ";
                        }

                        currentText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (currentText.length() == 0) {
                    currentText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentText);
                startActivity(shareIntent);

                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (! result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Binds the audio service once per start cycle with the START action, registers the three
     * local receivers, then refreshes the footer from whatever service state already exists.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind while one from playTrack or an earlier start is
        // still pending.
        if (! serviceBound && ! serviceStarting) {
            serviceStarting = true;

            Intent startIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for audio service broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Ringtone service broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257234.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // While audioService is still null this does nothing; the connection callback calls it
        // again.
        updatePlaybackUi();
    }

    /**
     * The row position and playback state are saved whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();

        retainingInstance = false;
    }

    /**
     * Undoes onStart. It saves the list for expandable screens unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds the service, unregisters every receiver
     * and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // On stop, save the current playlist.
        if (playlistExpandable && ! Radio257234_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Remove listener for audio service broadcasts.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove listener for ringtone service broadcasts.
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With the cached views dropped, setTrackTitle and resetProgress look them up again, and
        // the null trackTitleView also lets updatePlaybackUi refresh the title when the activity
        // returns.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The scroll position is read from the dialog
     * only while it is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The wait dialog is indeterminate; cancelling it stops a running fetch, clears the item and
     * removes the dialog so it is built again next time. The info dialog clears showingTrackInfo
     * when it is closed with OK or cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_WAIT:
                String message = getString(R.string.getting_track_info);
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills the info dialog each time it is shown, or starts the fetch when the wait dialog is
     * shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, rule and text are shown only when its value is non-empty; an
            // empty title shows the no-title string instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(trackTitle);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading), artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) { artistHeadingView.setVisibility(View.VISIBLE); }
                    if (artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
                    if (artistTextView != null) { artistTextView.setText(trackInfoArtist); artistTextView.setVisibility(View.VISIBLE); }
                }
                else {
                    if (artistHeadingView != null) { artistHeadingView.setVisibility(View.GONE); }
                    if (artistLineView != null) { artistLineView.setVisibility(View.GONE); }
                    if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading), albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) { albumHeadingView.setVisibility(View.VISIBLE); }
                    if (albumLineView != null) { albumLineView.setVisibility(View.VISIBLE); }
                    if (albumTextView != null) { albumTextView.setText(trackInfoAlbum); albumTextView.setVisibility(View.VISIBLE); }
                }
                else {
                    if (albumHeadingView != null) { albumHeadingView.setVisibility(View.GONE); }
                    if (albumLineView != null) { albumLineView.setVisibility(View.GONE); }
                    if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading), yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) { yearHeadingView.setVisibility(View.VISIBLE); }
                    if (yearLineView != null) { yearLineView.setVisibility(View.VISIBLE); }
                    if (yearTextView != null) { yearTextView.setText(trackInfoYear); yearTextView.setVisibility(View.VISIBLE); }
                }
                else {
                    if (yearHeadingView != null) { yearHeadingView.setVisibility(View.GONE); }
                    if (yearLineView != null) { yearLineView.setVisibility(View.GONE); }
                    if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading), shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.VISIBLE); }
                    if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.VISIBLE); }
                    if (shoutcastTextView != null) { shoutcastTextView.setText(trackInfoShoutcast); shoutcastTextView.setVisibility(View.VISIBLE); }
                }
                else {
                    if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.GONE); }
                    if (shoutcastLineView != null) { shoutcastLineView.setVisibility(View.GONE); }
                    if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading), descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) { descriptionHeadingView.setVisibility(View.VISIBLE); }
                    if (descriptionLineView != null) { descriptionLineView.setVisibility(View.VISIBLE); }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable so it takes effect after the
                        // description is laid out; it happens only when there is a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingView != null) { descriptionHeadingView.setVisibility(View.GONE); }
                    if (descriptionLineView != null) { descriptionLineView.setVisibility(View.GONE); }
                    if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == DIALOG_WAIT) {
            // Chooses the fetch for the selected item. A live stream is queried for stream info
            // unless its uri equals lastBadHtml; an asset is read through an asset file
            // descriptor; anything else is read remotely by uri. A missing item posts the error
            // runnable.
            AudioItem item = trackInfoItem;

            if (item != null) {
                boolean isStream = item.type.isLiveStream();

                if (isStream) {
                    // A uri equal to lastBadHtml skips the query and shows the dialog at once with
                    // empty stream info.
                    boolean needStreamInfo = isNewBadHtml(item.uri);

                    if (needStreamInfo) {
                        trackInfoItem = item;
                        Radio257234ResultListener infoListener = new Radio257234ResultListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    Radio257234TrackInfoCallback infoListener = new Radio257234TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask asset = new AssetMetadataTask(infoListener);
                        infoTask = asset;
                        try {
                            String assetPath = item.uri;
                            // Assets sit under the list's folder when one is set. Example: folder
                            // music and uri a.mp3 open music/a.mp3; a null or empty folder opens
                            // a.mp3.
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && ! "".equals(folder)) {
                                assetPath = folder + "/" + item.uri;
                            }
                            asset.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and
                            // Radio257234ShowInfoRunnable is posted for the item.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio257234ShowInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask remote = new RemoteMetadataTask(infoListener);
                        infoTask = remote;
                        remote.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Radio257234ErrorRunnable(this));
                }
            }
        }
    }

    // Using own toast function because it needs to show immediately.
    private void showToast(String toastText) {
        // A null or empty text shows nothing; otherwise the single Toast takes the new text and is
        // shown again.
        if (toastText == null || toastText.length() <= 0) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     * Chooses the footer tint. -1 asks the toolbar theme for its primary colour and keeps the
     * previous themeColor if no theme attribute resolves; any other value is used as given.
     * textColor becomes the theme's accent for that colour, or themeColor when there is no theme.
     * Play, pause, stop, title and time are all painted with themeColor.
     */
    private void applyToolbarColor(int highlightColor) {

        int themeResId;

        if (highlightColor == -1) {
            themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeResId));
                themeColor = highlightColor;
            }
        }
        else {
            themeColor = highlightColor;
        }

        textColor = themeColor;

        themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeResId), themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView songName = (TextView) findViewById(R.id.track_title);
        if (songName != null) {
            songName.setTextColor(themeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony when the type is ringtone; each failure shows its own toast. When all checks pass,
     * SetRingtoneService is started with the item, the list folder and the type.
     */
    private void setTrackAs(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Name used in toasts; any type other than alarm, ringtone or notification throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks permissions for REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION_SOUND, and REQUEST_SET_ALARM_SOUND.
     */
    private void requestTrackAs(int what, int trackIndex) {
        // The pending fields are set first, because the rationale dialog's OK button reads
        // pendingRequestType as its request code. Without storage permission the method returns,
        // and onRequestPermissionsResult continues from the grant result; with permission, the
        // sound is set at once and the pending fields are cleared.
        pendingRequestType = what;
        pendingTrackIndex = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale after the user has refused before; in that case the
            // explanation dialog comes before the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio257234.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, what);
            }

            return;
        }

        switch(what) {
            case REQUEST_SET_RINGTONE:
                setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings page for this package; the return
     * arrives in onActivityResult with REQUEST_WRITE_SETTINGS. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettings(final int what, int trackIndex) {
        pendingRequestType = what;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Only the return from write settings is handled here. If access is now granted, the stored
     * request is tried again, and it may still need the storage permission; a refusal clears it.
     * Every result also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Back from the settings page, so continue with the original request.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestTrackAs(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the sound for pendingTrackIndex when the first result is a grant; an empty result
     * array, as for an interrupted request, sets nothing. The pending request is cleared in every
     * case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True for a non-null uri that differs from the last stored one.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and a file exists at the
     * path the service maps it to.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Clears the fetch state on the calling thread, then posts the dialog work to the handler: it
     * removes the wait dialog, fills the info fields, and shows the info dialog with the scroll
     * position reset.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        infoTask = null;
        trackInfoItem = null;

        if (handler == null) return;

        handler.post(new Runnable() {

            @Override
            public void run() {
                removeDialog(DIALOG_WAIT);

                // StreamInfo.empty() is compared by identity, so only that instance counts as
                // having no stream data. With data, the title gets the song title after two line
                // separators, and the stream text gets five lines: online or offline by status,
                // current and unique listeners, peak, maximum and bitrate.
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    String newline = System.getProperty("line.separator");

                    trackInfoTitle = audioItem.title;

                    if (streamInfo.getSongTitle().length() > 0) {
                        trackInfoTitle += newline + newline + streamInfo.getSongTitle();
                    }

                    trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                        getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + newline +
                        getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + newline +
                        getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + newline +
                        getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                }
                else {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are always emptied here, so onPrepareDialog hides those
                // sections; only title, stream text and description can appear.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);

                isNewBadHtml(audioItem.uri);
            }
        });
    }

    /**
     * Background pass that matches each list item's cache entry against the settings and the
     * player. Cached or downloaded entries are pinned or unpinned depending on whether caching is
     * kept and the file exists, stale playing states become STOPPED, and the current track takes
     * the player's state. It returns whether anything changed, so onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio257234 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Compare the playlist with the items known to the cache service.
            Playlist taskPlaylist = activity.playlist;
            boolean changed = false;

            if (taskPlaylist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per pass.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean prefetch = CacheSettings.isDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list, AudioItem.empty() is used as the current item, so no entry
                    // counts as current.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    // The loop checks isCancelled for each item, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < trackCount && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) continue;

                        String track = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isDownloaded(track)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(track);

                            if (cacheItem.cached) {
                                // Un-pin the item unless it is kept and its file still exists.
                                if (! (keepCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setFlag(track, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Pin downloaded items that are kept and whose file exists.
                                if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(track, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(track, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // The state comes from the cacheItem read before the setFlag or
                            // setStatus calls above, so those changes do not affect this decision.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            if (prefetch && cacheState == CacheItem.CacheState.QUEUED) {
                                // Re-enqueue items that were queued through prefetch.
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) && (! isSamePlaylist || ! isCurrent)) {
                                // Example: track 5 reports PLAYING while the service plays track
                                // 2, so track 5 is set to STOPPED.
                                activity.audioCacheService.setStatus(track, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (isSamePlaylist && isCurrent) {
                            // Reflect the player state on the current track.
                            CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                // Neither playing nor paused: the current track's entry is left as
                                // it is.
                                if (! activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setStatus(track, newState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a player service only pinning is reconciled; playing states are left
                    // unchanged.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) continue;

                        String track = item.uri;

                        if (activity.audioCacheService.isDownloaded(track)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(track);

                            if (cacheItem.cached) {
                                if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setFlag(track, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(track, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(track, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The rows are redrawn only after a pass that was not cancelled and changed something.
            if (! isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // No UI to reset.
        }
    }
}
