/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView, shows play, pause and stop
 * controls with a running time, and forwards user choices to a bound AudioService through direct
 * calls and started-service intents. The playlist is either built at once from resource arrays or,
 * when those arrays call for expansion, loaded, expanded and saved by Radio257279_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. The activity's playlist
 * and the service's playlist are reconciled in onServiceConnected, syncServicePlaylist and the
 * receivers, so both may end up sharing one instance. onStart binds and registers receivers and
 * onStop undoes both, while per-track context menu actions run track-info fetches, downloads
 * through AudioCacheService, and sound setting behind two permission checks.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so this one instance receives every user action on the screen and
 * routes it to the service or to the playlist.
 */
public class Radio257279 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing "material".
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcasts;
    /**
     * True when the track type and file arrays say the playlist needs expanding; then the playlist
     * comes from the playlist manager service, the refresh action is offered, and onStop and
     * onRestart save or reload it. Kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Compared against a live stream's URI by isNewHtml before a stream-info fetch; it is written
     * to and read from the saved state under the key "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved with the
     * instance state and shown again in onCreate, and compared with the no_track string when
     * playback stops.
     */
    private String statusText;
    /**
     * Set when a bind is started so a second onStart does not bind again before onServiceConnected
     * sets serviceBound; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Phase of the paused-time blink; progressBlinker reads it to pick the visibility, then flips
     * it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * When true the share item is pinned to the toolbar; otherwise onCreateOptionsMenu removes it
     * from the menu.
     */
    private boolean shareVisible = true;

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; every use checks for
     * null, because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Vertical scroll of the track-info dialog; saved from the live view on state save and
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 for each new info result.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below hold the text that onPrepareDialog puts into the track-info
     * dialog; showTrackInfo fills them and the saved state carries them, and a null or empty value
     * hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is meant to be on screen; OK or cancel clears it, and
     * onPrepareDialog only fills the dialog when it is set.
     */
    boolean trackInfoShowing;
    /**
     * Track whose info is being fetched; set before showDialog(3), cleared when the result
     * arrives, on cancel or on asset-open failure, and parcelled into the saved state so an
     * interrupted fetch is recognised after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled on destroy or when the progress dialog is cancelled, so its
     * callback does not fire afterwards.
     */
    TrackInfoTask metadataTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created with the activity, so posted runnables run on the main thread; used to remove and
     * show dialogs after the metadata callbacks return.
     */
    private final Handler uiHandler = new Handler();
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queuing another.
     */
    private Toast toast = null;
    /**
     * Connection for the audio service; on connect it adopts or seeds the service playlist and
     * then runs any pending autoplay, since that needs both a playlist and a service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service; get() can yield null, so the later
            // steps recheck audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redraws title, time and play/pause from the service state now that it can be read.
            refreshPlaybackUi();
            // A service already paused on this playlist makes the time text blink, matching what
            // the Paused broadcast does.
            if ((audioService != null) && (isPlayingPlaylist()))
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            // Playlist reconciliation needs both objects; if the playlist is not ready yet,
            // updatePlaylistView performs the autoplay part later.
            if ((playlist != null) && (audioService != null))
            {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // A service with no tracks receives this playlist without starting playback.
                if ((loadedPlaylist == null) || (loadedPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // If the service already holds the same playlist, its instance replaces ours
                    // and goes to the adapter, so the current index and playback state are shared
                    // rather than duplicated. A different, non-empty service playlist is left
                    // untouched.
                    if (playlist.isSameAs(loadedPlaylist))
                    {
                        playlist = loadedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }
                // && binds tighter than ||, so this reads stopped OR (paused AND on another
                // playlist). Example: a service paused on this very playlist gives false, so
                // autoplay never overrides a paused session of these tracks; a stopped service
                // gives true.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An explicit AutoPlayTrack index wins over plain autoplay of track 0. Both flags
                // are cleared whether or not playback started, so autoplay is attempted at most
                // once per launch.
                if (autoPlayIndex >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    /**
     * Resource id of the app name, looked up once in onCreate while still -1; share text falls
     * back to it when no track text exists.
     */
    int fallbackTitleRes = -1;
    /**
     * This flag and the next three gate both the context-menu entries and their handlers: a group
     * is neither offered nor acted on while its flag is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * These receivers are non-null exactly while registered: onStart creates and registers each
     * when null, onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Root of the track-info layout, inflated when dialog 2 is first created; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    private CacheLoader playlistLoader;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Bound cache service; while it is null, download and delete requests are sent as
     * started-service intents instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect it switches to and prefetches the named cache files; on disconnect it drops the
     * loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.prefetchCache("Radio257279_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Blinks the current-time text while paused: started on Paused, and stopped with the view
     * forced back to VISIBLE on Preparing, Playing and Stopped, so the time never stays hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                // Applies the current phase, then flips it, so successive ticks alternate VISIBLE
                // and INVISIBLE.
                int visibility = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Once-a-second position poll. It reschedules itself only while the service reports playing,
     * so the loop ends on its own after pause or stop; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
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
                    if (audioService.isPlaying()) {
                        // Posting through the view keeps the next run on the UI thread, one second
                        // later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Without a seek bar, only the time text is updated and the loop is posted on
                    // the time view.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Primary color from the toolbar swatch, painted on the controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop buttons and the title and time text; keeps this starting
     * value unless applyToolbarTheme gets an accent color or finds a toolbar theme.
     */
    private int savedToolbarColor = -536870913;
    /**
     * Set in onCreate only for a fresh launch not coming from a notification; consumed once by
     * onServiceConnected or updatePlaylistView to start track 0.
     */
    private boolean autoPlayPending;
    /**
     * The list shown; replaced by the service's instance when they match, or by the manager's
     * playlist after a load or expand.
     */
    private Playlist playlist;
    /**
     * Read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track to start from the AutoPlayTrack extra on a fresh launch, or -1 for none; reset to -1
     * after the first attempt.
     */
    private int autoPlayIndex = -1;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Refresh menu item, or null before the menu exists or after it was removed; the spinner is
     * driven through it.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for while refreshItem was null; onCreateOptionsMenu starts it
     * then. Saved with the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Display rotation captured in onCreate, or -1 if no display was found.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257279_activity_title);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Accent color of the toolbar theme, falling back to savedToolbarColor; computed in
     * applyToolbarTheme.
     */
    private int resolvedToolbarColor = -536870913;
    /**
     * Looked up only when a Stopped broadcast arrives; while null, position updates change just
     * the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Sound menu group (1 to 3) and row waiting for a permission answer; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    public Radio257279() {
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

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
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means the swatch had no primary color, leaving the controls bar as it is.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The accent color, or -1, decides the tint; see applyToolbarTheme.
        this.applyToolbarTheme(accentColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcasts = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio257279_activity_title);
        // The controls layout is swapped into the stub before the play, pause and stop buttons are
        // looked up, because they live in that layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id given in its own layout.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not already held; setPlayingControls uses the same
        // lazy lookup.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackTitleRes == -1) {
            this.fallbackTitleRes = AppInfo.getAppNameRes(this);
        }

        // Becomes true when a track-info fetch was interrupted by recreation; together with
        // trackInfoShowing it picks the max age passed to loadPlaylist.
        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoredShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = this.getIntent();
        boolean fromNotification = false;
        if (activityIntent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so rotating the screen
            // does not restart playback.
            if (savedInstanceState == null) {
                this.autoPlayIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true; a launch from a notification or a
        // recreation after rotation gives false.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from its saved file, passing
        // one day (86400000 ms) as max age normally and 0 when the info dialog was up or pending;
        // otherwise the playlist is built here from resource arrays and shown at once.
        if (!Radio257279_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257279_track_types, R.array.Radio257279_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.trackInfoShowing && !restoredShowingTrackInfo ? 86400000L : 0L);
            } else {
                // Path and id match those in reloadPlaylist, so both routes describe the same
                // playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio257279/radio_playlist_964542_661033_257279";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio257279_track_files, R.array.Radio257279_track_titles, R.array.Radio257279_track_descriptions, R.array.Radio257279_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updatePlaylistView();
            }
        } else {
            // The manager is busy; only a fresh start recomputes the flags, and its result later
            // arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257279_track_types, R.array.Radio257279_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // An expansion in progress shows the spinner, stopped again on PLAYLIST_EXPANDED or
            // ERROR_EXPANDING.
            if (Radio257279_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation stays -1 when no default display is returned.
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its color from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    /**
     * Picks one color and tints the controls with it. A value other than -1 is stored directly; -1
     * reads the toolbar_theme attribute and, if non-zero, stores that theme's primary color, else
     * keeps the previous value. Example: called with -1 and no theme attribute, the starting value
     * stays. resolvedToolbarColor then takes the theme's accent color with the saved one as
     * fallback, but the tint uses savedToolbarColor.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor != -1) {
            this.savedToolbarColor = toolbarColor;
        } else {
            toolbarColor = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarColor != 0) {
                this.savedToolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, toolbarColor));
            }
        }

        this.resolvedToolbarColor = this.savedToolbarColor;
        // The attribute is read again because the parameter was overwritten by the argument or the
        // first lookup.
        toolbarColor = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarColor != 0) {
            this.resolvedToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, toolbarColor), this.savedToolbarColor);
        }

        // All five views share the saved color.
        int playColor = this.savedToolbarColor;
        int pauseColor = this.savedToolbarColor;
        int trackTitleColor = this.savedToolbarColor;
        int trackTimeColor = this.savedToolbarColor;
        int stopColor = this.savedToolbarColor;
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(pauseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(trackTitleColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(trackTimeColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(stopColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // Inflated with no parent since the dialog supplies its own container; kept in a
                // field for onPrepareDialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear trackInfoShowing, so the dialog is not shown again
                // after recreation.
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio257279.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio257279.this.trackInfoShowing = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the fetch, clears its state and discards the
                // cached dialog, so the next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio257279.this.metadataTask != null) {
                            Radio257279.this.metadataTask.cancel(true);
                            Radio257279.this.metadataTask = null;
                            Radio257279.this.pendingItem = null;
                            Radio257279.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog is not meant to show or the view was never
            // inflated.
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                String title;
                if (titleText != null) {
                    // An empty or null title shows the no-title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                int visibility;
                // Artist, album, year, stream statistics and description share one rule: a
                // non-empty value sets the text and shows heading, divider line and text;
                // otherwise all three are hidden with GONE so no gap remains.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    visibility = View.VISIBLE;
                    if (artistHeading != null) {
                        artistHeading.setVisibility(visibility);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(visibility);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(visibility);
                    }
                } else {
                    visibility = View.GONE;
                    if (artistHeading != null) {
                        artistHeading.setVisibility(visibility);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(visibility);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(visibility);
                    }
                }

                // Same rule for the album section.
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                int visibility1;
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    visibility1 = View.VISIBLE;
                    if (albumHeading != null) {
                        albumHeading.setVisibility(visibility1);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(visibility1);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(visibility1);
                    }
                } else {
                    visibility1 = View.GONE;
                    if (albumHeading != null) {
                        albumHeading.setVisibility(visibility1);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(visibility1);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(visibility1);
                    }
                }

                // Same rule for the year section.
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                int visibility2;
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    visibility2 = View.VISIBLE;
                    if (yearHeading != null) {
                        yearHeading.setVisibility(visibility2);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(visibility2);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(visibility2);
                    }
                } else {
                    visibility2 = View.GONE;
                    if (yearHeading != null) {
                        yearHeading.setVisibility(visibility2);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(visibility2);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(visibility2);
                    }
                }

                // Same rule for the stream statistics block built by showTrackInfo.
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                int visibility3;
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    visibility3 = View.VISIBLE;
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(visibility3);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(visibility3);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(visibility3);
                    }
                } else {
                    visibility3 = View.GONE;
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(visibility3);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(visibility3);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(visibility3);
                    }
                }

                // Same rule for the description, which also restores the scroll position.
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                int visibility4;
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    visibility4 = View.VISIBLE;
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(visibility4);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(visibility4);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(visibility4);
                        // The scroll is posted so it applies after the dialog has laid out the
                        // description text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio257279.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    visibility4 = View.GONE;
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(visibility4);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(visibility4);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(visibility4);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem track = this.pendingItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (this.isNewHtml(track.uri)) {
                        // pendingItem is reassigned so it still names this track while the task
                        // runs.
                        this.pendingItem = track;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTaskListener() {
                            @Override
                            public final void onTrackInfo(StreamInfo info) {
                                Radio257279.this.showTrackInfo(track, info);
                            }
                        });
                        this.metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{track.uri});
                    } else {
                        this.showTrackInfo(track, StreamInfo.empty());
                    }

                    return;
                }

                this.pendingItem = track;
                TrackInfoTaskListener trackInfoCallback = new TrackInfoTaskListener() {
                    @Override
                    public final void onTrackInfo(StreamInfo info) {
                        Radio257279.this.showTrackInfo(track, info);
                    }
                };

                // Asset paths are prefixed with the playlist folder when one is set. Example:
                // folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty folder opens
                // "a.mp3".
                if (track.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoCallback);
                    this.metadataTask = assetMetadataTask;
                    try {
                        String fileName = track.uri;
                        String rootFolder = this.playlist != null ? this.playlist.folder : null;
                        if (rootFolder != null && !"".equals(rootFolder)) {
                            fileName = rootFolder + "/" + fileName;
                        }

                        assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio257279.this.removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(trackInfoCallback);
                    this.metadataTask = remoteMetadataTask;
                    remoteMetadataTask.execute(new String[]{track.uri});
                }

                return;
            }

            // With no pending item, as after a recreation with nothing to fetch, the progress
            // dialog is removed right after it appears.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio257279.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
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

        // The refresh item exists only for expandable playlists; a spinner requested earlier,
        // while refreshItem was null, starts now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and current track are saved before the playlist is expanded
                // again and replaced.
                this.savePlaybackState();
                this.reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, even if the service plays
                // another playlist, with its item's URI appended when shareable; otherwise the
                // current track of this playlist; otherwise the app name. Example: now-playing
                // "Song" and a shareable item give the listening_to text for "Song", a space and
                // the item's URI.
                String listeningText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem stream = this.audioService.getCurrentItem();
                    if (stream != null && stream.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }

                        listeningText = listeningText + stream.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = this.playlist.getCurrentItem();
                    listeningText = this.getListeningText(currentTrack);
                }

                String shareText = listeningText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.fallbackTitleRes)) : listeningText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop is sent as a started-service intent with the service's own stop action, so
                // nothing happens while unbound.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            Intent sendIntent;
            AudioItem item;
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. If system settings
                // may be written, the storage-permission step follows at once; otherwise the
                // write-settings request keeps the group and row pending.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAudioWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAudioWithPermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAudioWithPermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    // Shares one row's listening text; a missing playlist or row shows an error
                    // toast instead.
                    if (this.shareEnabled) {
                        sendIntent = null;
                        if (this.playlist != null) {
                            item = this.playlist.getItem(position);
                            if (item != null) {
                                String listeningText = this.getListeningText(item);
                                String shareText = listeningText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.fallbackTitleRes)) : listeningText;
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    return true;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                case 20:
                default:
                    return super.onContextItemSelected(menuItem);
                case 6:
                    // Asks for track info: the row becomes pendingItem and dialog 3 is shown,
                    // whose onPrepareDialog starts the fetch.
                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    // Download-then-play, for downloadable non-live tracks. A PLAY intent for
                    // AudioService, carrying row, player type, playlist id, manager prefix, title
                    // and a pending LOAD of the saved playlist file, is wrapped in a PendingIntent
                    // and handed to the cache with the download request.
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null && track.isDownloadable()) {
                            if (!track.type.isLiveStream()) {
                                // A fresh request code from IdGenerator keeps this PendingIntent
                                // from matching an earlier one, since differing extras alone do
                                // not make PendingIntents distinct.
                                int requestId = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String itemTitle = track.title;
                                Intent startIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                                startIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                                startIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    startIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                startIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257279_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    startIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", itemTitle);
                                }

                                Intent loadIntent = Radio257279_PlaylistManager.createLoadIntent(this, "Radio257279_playlist.json");
                                startIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent startPendingIntent = PendingIntent.getService(this, requestId, startIntent, 0);
                                if (startPendingIntent != null) {
                                    // Through the bound cache service when available, otherwise as
                                    // a DOWNLOAD intent with AUTOPLAY set and the PendingIntent
                                    // attached.
                                    if (this.cacheService != null) {
                                        this.cacheService.enqueueDownload(track.uri, false, true, startPendingIntent);
                                    } else {
                                        sendIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        sendIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                                        sendIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                        sendIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", startPendingIntent);
                                        this.startService(sendIntent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                    }

                    return true;
                case 12:
                    // Plain download with no autoplay, by the bound service or a DOWNLOAD intent
                    // with AUTOPLAY false; live streams are skipped.
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null && track.isDownloadable()) {
                            if (!track.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(track.uri);
                                } else {
                                    sendIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    sendIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                                    sendIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                    this.startService(sendIntent);
                                }
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (this.playlist != null && this.cacheService != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    this.playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service holds, so a menu on another row cannot interrupt playback.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent pauseServiceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseServiceIntent);
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent stopServiceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopServiceIntent);
                        return true;
                    }
                    return true;
                case 18:
                    // Resets playback progress for the row: for the service's current track it
                    // also resets the service position, and in either case the cache's stored
                    // progress goes to 0 when the cache is bound. The list redraws only if
                    // something changed.
                    boolean changed = false;
                    if (this.audioService != null && this.playlist != null) {
                        boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (playingThis) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    return true;
                case 19:
                    // Deletes the row's cached file, directly or through a DELETE intent when the
                    // cache service is not bound.
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(track.uri);
                            } else {
                                sendIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                                this.startService(sendIntent);
                            }
                        }
                    }
                    return true;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            // The service is created if it is not running.
            this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            // Receives state, now-playing text, position, track and error broadcasts from the
            // audio service.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcasts.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcasts.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            // Receives load, not-loaded, saved, expanded and error results from the playlist
            // manager.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev661033.app964542.Radio257279.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcasts.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio257279_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            // serviceBinding is cleared with serviceBound so the next onStart binds afresh.
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcasts.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcasts.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcasts.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] values = this.getResources().getStringArray(R.array.activity_000_classes);
        return values;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257279_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent next;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    next = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    next.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                    next.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    this.startService(next);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    next = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(next);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    next = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(next);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWrite = this.canWriteSettings();
            if (canWrite) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setAudioWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Called by a metadata task's listener. It clears the fetch state at once, then on the UI
     * thread removes the progress dialog, fills the trackInfo fields and shows dialog 2. With
     * stream data the title becomes the track title, a blank line and the song title, and the
     * statistics block lists status, listeners, peak, maximum and bitrate on separate lines.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio257279.this.removeDialog(3);
                    String shoutcast;
                    // The comparison is by reference, so only the shared empty instance counts as
                    // no data.
                    if (metadata != null && metadata != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Radio257279.this.trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            Radio257279.this.trackInfoTitle = item.title;
                        }

                        // Status reads online for any non-zero status value and offline for 0.
                        shoutcast = Radio257279.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + Radio257279.this.getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + newLine + Radio257279.this.getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + newLine + Radio257279.this.getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + newLine + Radio257279.this.getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    } else {
                        Radio257279.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Radio257279.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so values from an earlier track do not
                    // show.
                    Radio257279.this.trackInfoArtist = "";
                    Radio257279.this.trackInfoAlbum = "";
                    Radio257279.this.trackInfoYear = "";
                    Radio257279.this.trackInfoDescription = item.description;
                    Radio257279.this.trackInfoScrollY = 0;
                    Radio257279.this.trackInfoShowing = true;
                    Radio257279.this.showDialog(2);
                    Radio257279.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL different from lastHtml; null gives false, which sends live streams
     * straight to the empty-info path.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastHtml);
    }

    /**
     * Both buttons call the same listener, which tells them apart by its which argument; back or
     * an outside touch calls the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Writes the first fully visible row (-1, when none is fully visible, becomes 0) to this
     * activity's private preferences, plus the playlist's playback state and current index. commit
     * writes synchronously; updatePlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Shared preferences file for the shuffle and repeat choices, separate from the per-activity
     * file that savePlaybackState uses.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, scrolls to the saved
     * row, and then makes the same autoplay attempt as onServiceConnected. Without a playlist or a
     * bound service the flags stay set, so whichever of the two runs with both present performs
     * the attempt.
     */
    private void updatePlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio257279));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            boolean playingOurPlaylist;
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayIndex >= 0) {
                    playingOurPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playingOurPlaylist) {
                        this.playTrack(this.autoPlayIndex);
                    }

                    this.autoPlayIndex = -1;
                } else {
                    // No pending autoplay: nothing more to do, and autoPlayPending stays false.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    playingOurPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playingOurPlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * A stored name wins; valueOf throws for a name that is not a ShuffleMode constant. Without
     * one, it falls back to this playlist's mode, which may itself be null, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = this.getPrefs();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, often the same object, stores
     * its name for getPlaylistMode and shows the message if any.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, stores its name under REPEAT_MODE, and
     * shows the message if any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Always OFF; playlists received from the playlist manager get this mode.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Looks up the time view on first use and ignores the text while it is missing.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * True when the service holds a playlist that isSameAs this one; it does not look at whether
     * audio is actually playing.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service holds this playlist. With a track loaded it sets the title
     * only when no title view is cached, shows the elapsed time, and starts the one-second poll
     * while playing; without one the time shows "0:00". Play or pause is then chosen from the
     * service state.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null) {
            if (this.isPlayingPlaylist()) {
                int position;
                boolean playing;
                if (this.audioService.hasTrack()) {
                    // trackTitleView is null after onStop or playTrack, which is when the title
                    // needs reloading from the service.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    position = this.audioService.getPosition();
                    String time;
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    } else {
                        time = "0:00";
                    }

                    this.setTimeText(time);
                    playing = this.audioService.isPlaying();
                    if (playing && this.timeCurrentView != null) {
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.setTimeText("0:00");
                }

                playing = this.audioService.isPlaying();
                this.setPlayingControls(playing);
            }

        }
    }

    /**
     * Pause shows only while the service plays this playlist, and play shows otherwise, so the two
     * buttons are never visible together.
     */
    private void setPlayingControls(boolean playing) {
        playing = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Builds the text placed in the listening_to string. A titled item gives its title plus, in
     * parentheses, whichever of album, artist and year are present, joined by ", ", then the URI
     * if shareable. Example: title "Song", album "A", no artist, year "1999" gives "Song (A,
     * 1999)". An untitled item uses its URI; a null item uses an empty string.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                listeningText = title;
            } else {
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        title = this.getString(R.string.listening_to, listeningText);
        return title;
    }

    /**
     * statusText is set even when the view is missing, so the text is saved and reapplied later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Sets the current index first, then starts playback only if the adapter has an item at that
     * index and the service is known. Clearing trackTitleView makes refreshPlaybackUi reload the
     * title; when unbound, the bind is redone with the same intent and onServiceConnected redraws
     * instead.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlaybackUi();
        }
    }

    /**
     * The playlist reaches the manager through its static setter, not through the intent, so it
     * must be set before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev661033.app964542.Radio257279.PlaylistManager.action.SAVE", null, this, Radio257279_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257279_playlist.json");
        Radio257279_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist no longer matches ours but is the same list as the
                // new one, the current index is carried over: the service playlist's own index if
                // it still points at the service's current item, otherwise that item's position in
                // the new list, found by item, then by URI. Example: the service plays an item now
                // at row 5 of the new list, so row 5 becomes current. A service playlist unrelated
                // to both returns early and is kept.
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the new list marks its track as
                // playing or paused like the service.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Seeds the manager with a bare playlist with the same path and id as in onCreate, then asks
     * it to expand from the resource arrays and save the result to the playlist file. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void reloadPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev661033.app964542.Radio257279.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257279_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio257279/radio_playlist_964542_661033_257279";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio257279_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257279_track_files);
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257279_track_titles);
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257279_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257279_track_types);
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257279_playlist.json");
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * With the refresh item present the action view is expanded now; otherwise refreshSpinning
     * remembers the request so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        boolean spinLater;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            spinLater = false;
        } else {
            spinLater = true;
        }

        this.refreshSpinning = spinLater;
    }

    /**
     * Also clears a pending spin request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Asks the manager to read the playlist file, passing maxAgeMillis as its max-age extra; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to a fresh
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev661033.app964542.Radio257279.PlaylistManager.action.LOAD", null, this, Radio257279_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257279_playlist.json");
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager is treated as a phone being present.
        boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * Before API 23 (M) there is no write-settings gate, so the result is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * requestCode is the menu group (1–3) and trackIndex holds the list row. Both stay pending
     * until onActivityResult, and are cleared on decline or cancel.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Pending state is stored before the dialog so onActivityResult can resume the action.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // OK opens the system screen that grants this package write-settings access, with request
        // code 50; Cancel or any other button drops the pending action.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio257279.this.pendingRequestCode = -1;
                        Radio257279.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        writeIntent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                        Radio257279.this.startActivityForResult(writeIntent, 50);
                        break;
                    default:
                        Radio257279.this.pendingRequestCode = -1;
                        Radio257279.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio257279.this.pendingRequestCode = -1;
                Radio257279.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Maps 1 to the ringtone name, 2 to the notification-sound name and 4 to the alarm-sound name;
     * any other value, 3 included, throws IllegalArgumentException. setAudioWithPermission
     * translates menu group 3 to type 4 before calling setRingtoneFromItem.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                nameId = R.string.alarm_sound;
        }

        return this.getString(nameId);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
     * phone for ringtone type 1; each failure shows a toast. On success SetRingtoneService gets
     * the item, playlist folder and type, and reports back by broadcast.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState)) {
            if (this.playlist != null) {
                AudioItem track = null;
                if (this.playlist.isValidIndex(index)) {
                    track = this.playlist.getItem(index);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String msg = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", track);
                        service.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Turns menu group 1, 2 or 3 into sound type 1, 2 or 4. Without storage permission it shows a
     * rationale dialog first or asks at once, using the group number as the permission request
     * code, which onRequestPermissionsResult maps the same way. With permission it acts now and
     * clears the pending state.
     */
    private void setAudioWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio257279.this.pendingRequestCode = -1;
                                Radio257279.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when OK is pressed, so it still holds
                                // the group set on entry.
                                ActivityCompat.requestPermissions(Radio257279.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio257279.this.pendingRequestCode);
                                break;
                            default:
                                Radio257279.this.pendingRequestCode = -1;
                                Radio257279.this.pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio257279.this.pendingRequestCode = -1;
                        Radio257279.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setRingtoneFromItem(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtoneFromItem(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtoneFromItem(trackIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = 1;
                    this.setRingtoneFromItem(this.pendingTrackIndex, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = 2;
                    this.setRingtoneFromItem(this.pendingTrackIndex, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType = 4;
                    this.setRingtoneFromItem(this.pendingTrackIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results. A loaded or expanded playlist replaces the screen's, takes repeat
     * OFF and the stored shuffle mode, is synced into the service and shown; PLAYLIST_NOT_LOADED
     * triggers a fresh expansion; errors stop the spinner only for expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced: true when the service is known
                // and holds no playlist or the old one.
                boolean playingOurPlaylist = Radio257279.this.audioService != null && (Radio257279.this.audioService.getPlaylist() == null || Radio257279.this.audioService.getPlaylist().isSameAs(Radio257279.this.playlist));
                Playlist.RepeatMode repeatMode = Radio257279.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio257279.this.getPlaylistMode();
                Playlist playlist = Radio257279_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio257279.this.playlist = playlist;
                    Radio257279.this.playlist.repeatMode = repeatMode;
                    Radio257279.this.playlist.shuffleMode = shuffleMode;
                    Radio257279.this.syncServicePlaylist(Radio257279.this.playlist);
                    Radio257279.this.updatePlaylistView();
                    // A loaded playlist is saved back to the file right away.
                    Radio257279.this.savePlaylist();
                    if (playingOurPlaylist) {
                        Radio257279.this.audioService.setPlaylist(Radio257279.this.playlist);
                        Radio257279.this.audioService.playerType = 3;
                    }

                    Radio257279.this.refreshPlaybackUi();
                    // A service paused on the new playlist starts the blink, as onServiceConnected
                    // does.
                    if (Radio257279.this.audioService != null) {
                        if (Radio257279.this.isPlayingPlaylist()) {
                            AudioService.PlaybackState state = Radio257279.this.audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (Radio257279.this.progressBlinker != null) {
                                    Radio257279.this.progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio257279.this.reloadPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, without the save, since the expand request
                // asked the manager to save after expanding.
                boolean playingOurPlaylist = Radio257279.this.audioService != null && (Radio257279.this.audioService.getPlaylist() == null || Radio257279.this.audioService.getPlaylist().isSameAs(Radio257279.this.playlist));
                Playlist.RepeatMode repeatMode = Radio257279.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio257279.this.getPlaylistMode();
                Playlist playlist = Radio257279_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio257279.this.playlist = playlist;
                    Radio257279.this.playlist.repeatMode = repeatMode;
                    Radio257279.this.playlist.shuffleMode = shuffleMode;
                    Radio257279.this.syncServicePlaylist(Radio257279.this.playlist);
                    Radio257279.this.updatePlaylistView();
                    if (playingOurPlaylist) {
                        Radio257279.this.audioService.setPlaylist(Radio257279.this.playlist);
                        Radio257279.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist was produced.
                Radio257279.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev661033.app964542.Radio257279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev661033.app964542.Radio257279.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio257279.this.stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Background pass that brings each track's cache entry in line with the files on disk and,
     * when the service is known, with playback. owner must be set before execute. The Boolean
     * result tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257279 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            String uri;
            boolean isCurrentTrack;
            int n;
            int i;
            AudioItem audioItem;
            boolean fileExists;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                // When caching is off, fileExists is always false, so every cached flag is cleared
                // and flagless DOWNLOADED entries return to NONE.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean playingOurPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    AudioItem currentTrack = playingOurPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    n = this.owner.playlist.size();
                    changed = false;

                    // The loop stops early once the task is cancelled.
                    for(i = 0; i < n && !this.isCancelled(); ++i) {
                        audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (this.owner.cacheService.isDownloaded(uri)) {
                                cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // A flagged entry whose file is gone loses the flag; a DOWNLOADED
                                // entry without the flag gets it if the file exists, or is reset
                                // to NONE.
                                if (cacheItem.cached) {
                                    fileExists = keepCache && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.owner.cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        this.owner.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = keepCache && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.owner.cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        this.owner.cacheService.setFlag(uri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                state = cacheItem.state;
                                // Queued entries start downloading only with auto-download on and
                                // for downloadable non-live items; a PLAYING or STREAMING mark on
                                // anything but the service's current item becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.owner.cacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingOurPlaylist || !isCurrentTrack) {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // set above.
                            if (playingOurPlaylist && isCurrentTrack) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; the continue statements
                    // skip unchanged entries so changed is not set for them.
                    n = this.owner.playlist.size();
                    changed = false;

                    for(i = 0; i < n && !this.isCancelled(); ++i) {
                        audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (this.owner.cacheService.isDownloaded(uri)) {
                                cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    fileExists = keepCache && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.owner.cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        continue;
                                    }
                                    this.owner.cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    fileExists = keepCache && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.owner.cacheService.getCachePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        this.owner.cacheService.setFlag(uri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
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
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores everything unless the service holds this playlist. State changes update title,
     * buttons, blink and time, then redraw the list; position and text broadcasts update the time
     * and title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio257279.this.isPlayingPlaylist()) {

                if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button at once and resets the time to 0:00
                        // with the blink stopped.
                        case Preparing:
                            if (Radio257279.this.audioService != null) {
                                Radio257279.this.setTrackTitle(Radio257279.this.audioService.getNowPlayingText());
                            }
                            Radio257279.this.setPlayingControls(true);
                            if ((Radio257279.this.progressBlinker != null) && (Radio257279.this.timeCurrentView != null)) {
                                Radio257279.this.progressBlinker.stop();
                                Radio257279.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Radio257279.this.seekBar != null) {
                                Radio257279.this.seekBar.setProgress(0);
                            }
                            Radio257279.this.setTimeText("0:00");
                            break;
                        case Playing:
                            Radio257279.this.refreshPlaybackUi();
                            Radio257279.this.setPlayingControls(true);
                            if ((Radio257279.this.progressBlinker != null) && (Radio257279.this.timeCurrentView != null)) {
                                Radio257279.this.progressBlinker.stop();
                                Radio257279.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the time blink.
                        case Paused:
                            Radio257279.this.setPlayingControls(false);
                            if (Radio257279.this.progressBlinker != null) {
                                Radio257279.this.progressBlinker.start();
                            }

                            break;
                        // Stopped resets time and buttons and clears the title, unless it already
                        // shows the no_track text.
                        case Stopped:
                            if (Radio257279.this.seekBar == null) {
                                Radio257279.this.seekBar = (SeekBar) Radio257279.this.findViewById(R.id.seekbar);
                            }
                            if (Radio257279.this.seekBar != null) {
                                Radio257279.this.seekBar.setProgress(0);
                            }
                            Radio257279.this.setTimeText("0:00");
                            Radio257279.this.setPlayingControls(false);
                            if ((Radio257279.this.progressBlinker != null) && (Radio257279.this.timeCurrentView != null)) {
                                Radio257279.this.progressBlinker.stop();
                                Radio257279.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if ((Radio257279.this.statusText != null) && (!Radio257279.this.statusText.equals(Radio257279.this.getString(R.string.no_track)))) {
                                Radio257279.this.setTrackTitle("");
                            }

                            break;
                        default:
                            break;
                    }

                    // The list redraws after every state change so row indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = Radio257279.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int progress;
                    // The seek position extra defaults to 0 when absent.
                    if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Radio257279.this.seekBar != null) {
                            progress = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                            Radio257279.this.seekBar.setProgress(progress);
                            Radio257279.this.setTimeText(TimeFormatter.format(progress));
                        } else {
                            progress = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                            Radio257279.this.setTimeText(TimeFormatter.format(progress));
                        }
                    } else {
                        String nowPlayingText;
                        // Empty text becomes no_track. Non-empty text arriving while stopped is
                        // replaced by "" unless the title already shows no_track.
                        if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                                nowPlayingText = Radio257279.this.getString(R.string.no_track);
                            } else {
                                if ((Radio257279.this.audioService != null) && (Radio257279.this.audioService.getState() == AudioService.PlaybackState.Stopped)) {
                                    if ((Radio257279.this.statusText != null) && (!Radio257279.this.statusText.equals(Radio257279.this.getString(R.string.no_track)))) {
                                        nowPlayingText = "";
                                    }
                                }
                            }
                            Radio257279.this.setTrackTitle(nowPlayingText);
                        } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
                        } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                            // Only a non-null error message replaces the title.
                            nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                            if (nowPlayingText != null) {
                                Radio257279.this.setTrackTitle(nowPlayingText);
                            }
                        }
                    }
                }

            }
        }
    }
}
