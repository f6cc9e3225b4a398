package com.mivorio.dev661033.app964542;

import android.Manifest;
import android.app.Activity;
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
 * The activity passes itself three times to the PlaylistAdapter it creates in refreshList, as view
 * click listener for the control buttons, as row click listener and as context-menu builder for
 * rows.
 */
public class Radio257236 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 until onCreate() resolves it through AppInfo; the share fallback passes it to
     * AppInfo.getAppName().
     */
    int appNameRes = -1;
    /**
     * The list shown in the recycler and handed to the audio service. It stays null until the
     * resource build in onCreate, a manager broadcast or a matching service list supplies one, and
     * is then replaced as a whole rather than edited; each user checks it for null.
     */
    private Playlist playlist;
    private CacheLoader cacheClient;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle. It is saved and restored so the title survives recreation,
     * and the stop handling compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Tint for the play, pause and stop buttons and text colour of the title and time views; the
     * initial value holds until applyToolbarColor derives one from the toolbar theme or the swatch
     * text colour.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * Recomputed from controlColor on each applyToolbarColor call; when the toolbar theme
     * attribute resolves to 0 it simply equals controlColor.
     */
    private int controlAccentColor = 0xDFFFFFFF;
    /**
     * Background of the control bar, kept only when onToolbarSwatchReady receives a value other
     * than -1.
     */
    private int swatchColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; playTrack
     * rebinds when it finds this false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection completes, so onStart does not
     * issue a second bind while one is pending; onStop clears it together with serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * be non-null after onStop has unbound; every use tests it for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Assigned first in onCreate because onStart and onStop register and unregister all receivers
     * through it; LocalBroadcastManager delivers only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags decide both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; their starting values leave the ringtone, notification
     * and alarm entries off and sharing on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareVisible = true;
    /**
     * Content of the track-info dialog, inflated when dialog 2 is created; onPrepareDialog fills
     * it each time it is shown and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Looked up lazily by setCurrentTimeText; the blink timer and the progress loop both act on it
     * once it is set.
     */
    private TextView timeCurrentView;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and dropped in onStop; while it
     * is null the progress code updates the time text alone.
     */
    private SeekBar seekBar;
    /**
     * Set only when cacheConnection connects; while it is null the download and delete actions
     * fall back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop so a running pass stops looping early.
     */
    private CacheSyncTask cacheTask;
    /**
     * Holds the visibility the next blink tick applies, flipped after each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created in onCreate; it re-posts itself every second only while the service reports playing,
     * so one post keeps the elapsed time ticking until playback pauses or stops.
     */
    private Runnable progressRunnable;
    /**
     * Blinks the elapsed time while paused; it is started on the Paused state and stopped, with
     * the time made visible again, on Stopped, Playing and Preparing.
     */
    private BlinkTimer blinkTimer;
    /**
     * Created with the activity, so its posts run on the thread that created the activity;
     * track-info results and error runnables are posted through it.
     */
    private final Handler handler = new Handler();
    private static boolean initialized = true;
    /**
     * Cached title view. playTrack and onStop set it to null so that updatePlaybackUi, which reads
     * the now-playing text only while this is null, refreshes the title on its next run.
     */
    private TextView trackTitleView;
    /**
     * List view and its linear layout manager; saveListPosition and refreshList use the manager to
     * store and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Which sound type (1 ringtone, 2 notification, 3 alarm) and which track a permission flow is
     * for, kept across the explanation dialog, the settings screen and the permission result; -1
     * means nothing pending, and each exit of the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private boolean cacheBound;
    /**
     * The refresh action while the menu shows it. It is null before the menu exists or when the
     * action was removed, and then startRefreshIndicator only records refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh indicator was asked for before the menu item existed;
     * onCreateOptionsMenu starts it then. Saved across recreation under the
     * StartProgressWhenActionReady key.
     */
    private boolean refreshPending;
    /**
     * True when the list comes from the playlist manager; onCreateOptionsMenu keeps the refresh
     * item only while this holds.
     */
    private boolean needRefreshAction;
    /**
     * Whether the list is built by the playlist manager rather than directly from resources; it
     * also decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start.
     * Whichever of refreshList or onServiceConnected first sees both a list and a service consumes
     * it once, and it takes precedence over playOnStart.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * True while the info dialog is up. It is saved, and together with a saved lookup in progress
     * it makes onCreate ask the manager for a load with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched and the task doing it. The item is parcelled into
     * the saved state and the task is not; onDestroy cancels the task.
     */
    AudioItem pendingItem; TrackInfoTask pendingTask;
    /**
     * Text for each section of the info dialog; a null or empty value hides that section's
     * heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState from the live view and
     * applied by a post in onPrepareDialog; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True only on a fresh launch that did not come from the notification. It makes track 0 play
     * once when a list and the service are both ready, unless an explicit AutoPlayTrack is
     * pending.
     */
    private boolean playOnStart;
    /**
     * Cached control buttons, looked up lazily in onCreate and updatePlayPauseButtons; any of them
     * may be absent from the layout.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Holds the string StreamInfoCallback.onError receives with error code -1 or -3. isNewBadHtml
     * compares a stream URI against it, and a match makes the info dialog skip the lookup and show
     * empty stream info. Volatile because the callback, not the UI code, writes it.
     */
    volatile String lastBadHtml;

    /**
     * Builds the control bar and list, restores saved dialog, title and refresh state, then
     * chooses how the list arrives: through the playlist manager when it is expandable, or built
     * at once from the resource arrays otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Shows the service position as elapsed time, and on the seek bar once it has been looked
        // up; a position of -1 counts as none and shows 0:00.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // Re-posting only while playing lets the loop end by itself on pause or
                        // stop; updatePlaybackUi is what starts it again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);

                        }
                    }
                    else {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressRunnable, 1000);

                        }

                    }
                }
            }
        };
        // The toolbar title uses the same string resource that is reported for analytics.
        setToolbarTitle(R.string.Radio257236_activity_title);

        // The control bar is a stub replaced by the radio_controls layout; NO_ID leaves the
        // inflated root with the id from its own layout instead of an id assigned by the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set button click event

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // The same lazy lookups appear in updatePlayPauseButtons, so whichever runs first caches
        // the buttons for the other.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Each tick flips the elapsed-time view between visible and invisible, and does nothing
        // until that view has been looked up.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = ! blinkOn;
                }
            }
        });

        // Fixed size lets the list skip re-measuring itself when adapter contents change, which
        // happens on every playback state broadcast.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset; a resource that is already assigned is kept.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }
        // Set when the saved state holds an item whose details were being fetched.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay identical to the one onSaveInstanceState writes, or the value is
            // lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was in progress; onPrepareDialog starts it again when
            // the restored spinner dialog is prepared.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the status text re-applies the title immediately instead of waiting for
            // the next broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            // Stored under a key that differs from the field name; both sides of the save and
            // restore use this key.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean launchedFromNotification = false;
        if (getIntent() != null) {
            // The explicit track extra counts only on a fresh launch, so a rotation does not start
            // the same track again.
            pendingAutoPlayTrack = savedInstanceState == null ? getIntent().getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch from the notification clears playOnStart, so returning from the
            // notification never starts track 0.
            launchedFromNotification = getIntent().getBooleanExtra("fromNotification", false);
        }
        playOnStart = (savedInstanceState == null && ! launchedFromNotification);
        // While the manager is already loading, this instance waits for the manager's broadcast
        // instead of starting another load.
        if (! Radio257236_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257236_track_types,
                    R.array.Radio257236_track_files);
            if (playlistExpandable) {
                // An expandable list gets the refresh action in the options menu.
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is one day in milliseconds (86,400,000), passed as the
                // manager's maximum age extra; 0 is passed instead when a track-info dialog was
                // showing or being fetched.
                loadPlaylistService((showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // A list that is not expandable is built directly from the four resource arrays
                // with the stored shuffle mode and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257236/radio_playlist_964542_661033_257236";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio257236_track_files,
                        R.array.Radio257236_track_titles,
                        R.array.Radio257236_track_descriptions,
                        R.array.Radio257236_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlayMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the same id expandPlaylist uses, so lists built either way
                // carry one id, and the download-and-play intent sends it as PLAYLIST_ID.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // Attaches the adapter and, when the service is already bound, runs any pending
                // autoplay.
                refreshList();
            }
        }
        else {
            // A fresh instance still works out expandability so the refresh action is shown; a
            // recreated one has already restored both flags from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257236_track_types,
                        R.array.Radio257236_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the indicator now, or marks it pending until
            // the menu exists.
            if (Radio257236_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to take the colour from the toolbar theme, since no swatch is
        // known yet.
        applyToolbarColor(-1);
    }

    /**
     * Title reported for analytics; the same string is the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257236_activity_title);
    }

    /**
     * Type label reported for analytics and lower-cased by getEventName.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Coming back from the stopped state, an expandable list is brought up to date from the last
     * status the manager recorded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            // EXPANDED starts a new expansion and SAVED starts a load with the one-day maximum
            // age; any other status leaves the list as it is.
            PlaylistStatus status = Radio257236_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds the audio service and registers the three receivers, each step guarded so that a
     * repeated onStart without onStop does nothing twice; updatePlaybackUi then syncs the controls
     * if the service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted is set before the bind completes, so neither a second onStart nor
        // playTrack binds again while the connection is pending.
        if (! serviceBound && ! serviceStarted) {
            serviceStarted = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the player type extra 3
            // is the same value this screen writes to audioService.playerType everywhere.
            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, now-playing text, position, track change and error broadcasts from the
        // audio service all go to one receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Success and error broadcasts from the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Results of the manager's load, save and expand requests and its errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257236.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // A no-op until the service is connected, since it requires the service to be playing this
        // list.
        updatePlaybackUi();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the control bar, but only while the service is playing this
     * screen's list, so playback started from another screen leaves these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the extra is missing.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets progress to 0:00, shows the play button, stops any blinking
                    // and blanks the title unless it already shows the no_track text.
                    case Stopped:
                        // The only place the seek bar is looked up; other states use it only if it
                        // was found here earlier.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title only when it is non-null and is not already the
                        // no_track string.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the progress loop through updatePlaybackUi and shows the
                    // pause button.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the current time and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    // Preparing shows the service's now-playing text and the pause button and
                    // resets progress, since a new track is about to start.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state broadcast, including states that fall to the
                // default branch, so each row's playing indicator follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0 and shows 0:00.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string.
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    // Non-empty text is blanked when the service is stopped and the title shows
                    // something other than no_track, which matches the Stopped branch above.
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        track = "";
                    }
                }
                setTrackTitle(track);
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when the broadcast carries one.
                String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither action changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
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
     * Reacts to the manager's replies: a loaded list is adopted and saved, a missing list triggers
     * expansion, an expanded list is adopted and ends the refresh indicator, and an expansion
     * error ends the indicator too.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing;
                // Computed against the old list before it is replaced: true when the service has
                // no list yet or already holds this screen's list, so the new list should go to
                // the service as well.
                playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // always use the RepeatMode and PlayMode settings from this activity
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                // The manager hands the list over through a static current-playlist slot rather
                // than the broadcast itself; a null slot leaves everything unchanged.
                Playlist loaded = Radio257236_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The loaded list always gets repeat off and this screen's shuffle mode,
                    // whatever it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first lets the new list take over the service's current index before
                    // the adapter shows it and before refreshList runs any autoplay.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // savePlaylist also puts this list back into the manager's static slot before
                    // the SAVE request starts.
                    savePlaylist();
                    // When playing, the service gets the list even if syncServicePlaylist returned
                    // early without handing it over.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on this list resumes blinking, since the blink timer is not
                    // running on a freshly adopted list.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist is not available, so expand the xml
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same adoption as for a loaded list, but without saving here; expandPlaylist
                // already asked the manager to save after expanding.
                boolean playing;
                playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // always use the RepeatMode and PlayMode settings from this activity
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist loaded = Radio257236_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The service gets the expanded list when it had none or held the old version
                    // of this list.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator stops even when the slot held no list.
                stopRefreshIndicator();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app964542.Radio257236.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum valueOf throws for a status name that is not a PlaylistStatus constant.
                String extra = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        // Only an expansion error changes the UI; loading and saving errors leave
                        // it as it is.
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        case ERROR_LOADING:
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
     * True only when both lists exist and the service's list isSameAs this one; it gates the
     * receiver updates, the previous and next buttons and the play/pause button state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // hands the given playlist to the audio service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a list there is nothing to hand over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // Both callers assign the playlist field before calling, so this checks the
                // service's list against the new one by content. An identical list needs no index
                // carried over.
                if (! serviceList.matches(playlist)) {
                    // A service list of another playlist keeps playing as it is, and the new
                    // list is not handed over at all.
                    if (! serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is actually playing. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by URI. Example: the service index is 4 but
                    // item 4 is not the current item, and the current item sits at 7 in the new
                    // list, so the new list's index becomes 7; if neither lookup finds it, the
                    // index stays -1.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || ! AudioItem.areSame(serviceList.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // isValidIndex rejects -1, so an unmatched item leaves the new list's own
                    // index in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's current playback state, which
                // saveListPosition later stores.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list, so a first list is handed over in that
            // case too.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so the result is
     * true; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as a device without a phone; a missing telephony service is
     * treated as a phone.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The ringtone entry is offered only when this is true, and setAsRingtoneType refuses the
        // ringtone type otherwise.
        return  (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second step of the sound flow, after write-settings access: checks the storage permission,
     * explaining first when the system says so, and sets the sound at once when the permission is
     * already held.
     */
    private void requestRingtoneSet(final int requestCode, final int position) {
        // Stored first because the dialog listeners and onRequestPermissionsResult read them
        // later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // The request code doubles as the permission request code, so onRequestPermissionsResult
        // maps 1, 2 and 3 back to the sound types.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // explain why the permission is needed before requesting it
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the stored code, which still equals requestCode
                                        // unless something reset it while the dialog was open.
                                        ActivityCompat.requestPermissions(Radio257236.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // The negative button shares this listener, so any answer
                                        // other than OK drops the pending request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // no explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // we have permission, set the ringtone
            switch (requestCode) {
                // With the permission already held, the code maps straight to the matching
                // RingtoneManager type; other codes do nothing.
                case 1:
                    setAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no permission callback follows in this branch.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list no older than the given age;
     * PlaylistManagerReceiver handles the broadcasts it sends in reply.
     */
    private void loadPlaylistService(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.Radio257236.PlaylistManager.action.LOAD", null, Radio257236.this,
                Radio257236_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the load intent attached
        // to download-and-play.
        serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257236_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout before the views are looked up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds share text for one item: the title, then whichever of artist, album and year are
     * non-empty inside parentheses joined by comma and space, then the URI when the item has a
     * shareable one. Example: title T, artist A, no album, year Y gives "T (A, Y)"; with only a
     * title it is just "T".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of the three details is present.
                if (hasArtist || hasAlbum || hasYear) {
                    String separator = " (";
                    description = title + separator;
                    if (hasArtist) {
                        description += artist;
                        separator = ", ";
                        if (hasAlbum) {
                            description += separator + album;
                            separator = ", ";
                            if (hasYear) {
                                description += separator + year;
                            }
                        }
                        else if (hasYear) {
                            description += separator + year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        separator = ", ";
                        if (hasYear) {
                            description += separator + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }
                else {
                    description = title;
                }
                // The URI is appended after a space so the shared text carries a link.
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                // Without a title the URI stands alone, or the text stays empty when the URI is
                // empty too.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when the description is
        // empty.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Pins the share action when it is visible, keeps the refresh item only for an expandable
     * list, and starts a refresh indicator that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
        // The menu item is cached so startRefreshIndicator and stopRefreshIndicator can expand and
        // collapse its action view later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) startRefreshIndicator();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means none, and the control bar keeps its background; the text colour goes to
     * applyToolbarColor, where -1 again means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Sets controlColor from the argument or, for -1, from the toolbar theme's primary colour,
     * then tints the play, pause and stop buttons and colours the title and elapsed-time text.
     */
    private void applyToolbarColor(int color) {

        // When the toolbar theme attribute resolves to 0, controlColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeId));
            }
        }
        else this.controlColor = color;

        // The accent starts equal to controlColor and is replaced by the theme's accent only when
        // a toolbar theme exists.
        controlAccentColor = this.controlColor;
        int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.controlAccentColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeId), this.controlColor);
        }

        // Views are looked up fresh instead of using the cached button fields, so a call before
        // those are cached still tints them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.controlColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid and the
     * item is not a live stream, and that the ringtone type has a phone; each failure shows a
     * toast. On success SetRingtoneService gets the item, the list's folder and the type.
     */
    private void setAsRingtoneType(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream has no file to copy, so it cannot become a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (isCellularDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // An invalid position yields a null item and this toast.
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the spinner shown while they are fetched; both
     * are managed dialogs, so onPrepareDialog runs each time showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
            {

                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once per dialog creation and kept for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog clears the flag so a later recreation does not
                        // restore it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3:   // getting info
            {
                // An indeterminate spinner; its preparation in onPrepareDialog starts the actual
                // lookup.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog so the next
                        // showDialog(3) builds it afresh; with no task running nothing happens.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work to the handler so it runs on
     * the handler's thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        // The posted work swaps the spinner for the info dialog with a reset scroll offset.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the title gains the current song after a blank line and the server
     * section lists online status, listeners, peak, maximum and bitrate; otherwise only title and
     * description are set. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // A null result and the empty StreamInfo both take the plain path.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: title "Station" with song "Tune" becomes "Station", two line separators,
            // then "Tune"; an empty song leaves just "Station".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A non-zero status counts as online.
            shoutcast = getString(info.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            // Without info the server section is empty, so onPrepareDialog hides it.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * For dialog 2 it shows each section only when its field is non-empty. For dialog 3 it starts
     * the right lookup for pendingItem: stream info for a live stream, embedded metadata for an
     * asset file, or remote metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:    // track info
                // Filled only while the flag is set and the view exists; otherwise the dialog
                // keeps its previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content; before layout the scroll view has nothing to scroll.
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
                    }
                    else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:    // getting track info
                // With no item to look up, the spinner is removed and a toast shown through a
                // posted runnable.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem; // will be set to null when showTrackInfo() is called.
                    if (item.type.isLiveStream()) {

                        // A stream matching lastBadHtml skips the network lookup and shows the
                        // dialog with empty stream info.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        RemoteInfoCallback callback = new RemoteInfoCallback(this, item);
                        // Asset files are read through a file descriptor from the app's assets.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;
                            try {
                                String assetPath = item.uri;
                                // The list's folder, when set, prefixes the path: folder "radio"
                                // and URI "a.mp3" open "radio/a.mp3".
                                if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) {
                                    assetPath = playlist.folder + '/' + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                // A missing asset clears the lookup and posts a runnable that
                                // shows the dialog with only title and description.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) handler.post(new TrackInfoErrorRunnable(Radio257236.this, item));
                            }
                        }
                        else {
                            // Any other item is fetched remotely by its URI.
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // Posting defers removing the spinner until after the current prepare call has
                    // returned.
                    if (handler != null) handler.post(new NoTrackRunnable(Radio257236.this));
                }
                break;
        }
    }

    /**
     * Lower-cases the analytics type label and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The group id picks the action and the item id carries the track position, matching how
     * onCreateItemContextMenu adds entries; an item id of -1 or an unknown group goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (-1 != item.getItemId()) {
            int position = item.getItemId();
            int groupId = item.getGroupId();
            Intent intent;
            // An action that is disabled or finds nothing to act on still reaches the final return
            // true, so the item counts as handled.
            switch (groupId) {
                // Each sound type first needs write-settings access; without it the
                // settings-screen flow runs and onActivityResult resumes the request.
                case 1:  // Set as ringtone
                {
                    if (canSetRingtone){
                        if (canWriteSettings()){
                            requestRingtoneSet(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                }
                case 2:  // Set as notification sound
                {
                    if (canSetNotification){
                        if (canWriteSettings()){
                            requestRingtoneSet(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                }
                case 3:  // Set as alarm sound
                {
                    if (canSetAlarm){
                        if (canWriteSettings()){
                            requestRingtoneSet(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                }
                case 4:   // share
                {
                    // Builds a plain-text share of the row's description, falling back to the app
                    // name when it is empty.
                    if (canShare){
                        intent = null;
                        AudioItem audioItem = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String desc = describeItem(audioItem);
                                // appNameRes was resolved in onCreate, so the app name lookup has
                                // a resource to use.
                                if (desc.length() == 0) desc = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameRes));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Stores the item for onPrepareDialog to pick up, then shows the spinner, whose
                // preparation starts the lookup.
                case 6:   // track info
                {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                // Builds a PLAY intent for the audio service naming this track, list and manager,
                // wraps it in a PendingIntent and gives it to the cache to fire once the download
                // allows playback.
                case 11:  // download and play
                {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            // IdGenerator gives each PendingIntent its own request code, so one
                            // pending play does not replace another.
                            int tag = IdGenerator.next();
                            Playlist itemPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                            if (itemPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257236_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                            }
                            // A second PendingIntent carries a manager load request for the same
                            // JSON file inside the play intent.
                            Intent loadIntent =
                                    Radio257236_PlaylistManager.createLoadIntent(this, "Radio257236_playlist.json");
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, tag, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same request goes to AudioCacheService through a DOWNLOAD intent
                                // with autoplay on.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Download only: the same two routes, with autoplay off and no play intent.
                case 12:  // download
                {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the action does nothing.
                case 13: // cancel download
                {
                    if (this.playlist != null && cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Listen and play both start the row through playTrack.
                case 14: // listen
                case 15:  // play
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Acts only on the row that is the current track of the list the service holds,
                // and turns off autoplay before pausing.
                case 16:  // pause
                {
                    if (this.audioService != null && this.playlist != null) {
                        boolean service_playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (service_playing && this.playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                }
                case 17:  // Stop
                {
                    if (this.audioService != null && this.playlist != null) {
                        boolean service_playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (service_playing && this.playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                }
                // For the service's current track the playback position is reset as well; either
                // way the cached progress for that URI is set to 0 when the cache service is
                // bound.
                case 18:  // Reset download status
                {
                    if (this.audioService != null && this.playlist != null) {
                        boolean resetDownload = false;
                        boolean service_playing = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (service_playing && this.playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The rows redraw only when something was reset and the list has an
                            // adapter.
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            resetDownload = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(this.playlist.getUri(position), 0);
                                resetDownload = true;
                            }
                        }
                        if (resetDownload) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, through the bound cache service or a DELETE
                // intent.
                case 19:  // delete
                {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Unknown groups belong to the base class's context menus.
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Adds entries with the action as group id and the row position as item id, which
     * onContextItemSelected decodes; nothing is added without a list or for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs both its flag and a phone.
                if (canSetRingtone && isCellularDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The base class reads parent class names from this resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handled items return true; unhandled ones go to the base class. The shuffle items set the
     * mode and then still pass the item to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            // Stop is sent to the service even when it is playing another list.
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Shares what the service is playing when it has a track: the now-playing text unless
            // it is empty or no_track, plus the current item's URI when shareable. Otherwise it
            // describes the list's current item, and with nothing at all it falls back to the app
            // name.
            case R.id.share:
            {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && ! track.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (description.length() > 0) description += " ";
                        description += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeItem wraps its result in listening_to, so this branch already
                    // carries the prefix.
                    description = describeItem(playlist.getCurrentItem());
                }
                // Reached when the service had a track but neither usable text nor a shareable
                // URI, or when there was no track and no current index.
                if (description.length() == 0) description = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameRes));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first because expansion replaces the list and
                // refreshList scrolls back to the saved row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // The menu entry only reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        // The base class's answer decides the return value for unhandled items.
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * First step of the sound flow when write-settings access is missing: explains the need, then
     * opens the system write-settings screen for this package with request code 50.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Request code 50 is what onActivityResult checks to resume the
                                // flow.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * On return from the settings screen, granted access resumes the pending request through
     * requestRingtoneSet, which then checks the storage permission; refusal clears the pending
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both halves must still be set, since leaving the dialog with cancel clears them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing by back or an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Codes 1 to 3 are the sound-type codes that requestRingtoneSet used as request codes; an
     * empty result array, which a cancelled request yields, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only the first result is checked, since each request asks for the single storage
                // permission.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared whatever the outcome, including for codes handled by the
        // base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Play hands this list to the service and starts from its current index; pause and stop go
     * straight to the service. Previous and next drive the service only while it plays this list,
     * otherwise they move the list's own index and redraw. The indicators toggle shuffle and cycle
     * repeat from off to one track to all tracks and back.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int resourceId = view.getId();
            if (resourceId == R.id.play) {
                // Without a connected service, play, pause and stop fall through and do nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // start from the playlist's current track
                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (resourceId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
            }
            else if (resourceId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
            }
            else if (resourceId == R.id.prev) {
                // When the service plays another list, only this list's selection moves and
                // nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    // Moving the list's index without a service still redraws the rows so the
                    // highlighted track follows.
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
                return;
            }
            else if (resourceId == R.id.next) {
                // Next uses the MANUAL reason, as a user-initiated skip.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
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
                return;
            }
            else if (resourceId == R.id.indicator_shuffle) {
                // The current mode comes from stored preferences first, so the toggle follows the
                // last saved choice.
                Playlist.ShuffleMode mode = getPlayMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (resourceId == R.id.indicator_repeat) {
                // A missing list or repeat mode counts as OFF, so the first press selects
                // one-track repeat.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the list, stores its name under REPEAT_MODE and shows
     * the message when one is given; lists built or loaded here still start with repeat off.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.putString("REPEAT_MODE",  mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates this list, the service's list, which may be a different object, and PLAYLIST_MODE,
     * which getPlayMode reads first so later lists inherit the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's list is changed even when it belongs to another screen.
        Playlist servicePlaylist = this.audioService != null ?
                this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The enum name is stored so getPlayMode can turn it back with valueOf.
                editor.putString("PLAYLIST_MODE",  mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one toast so quick successive changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * On connect, adopts the service's list when it matches this one so both share one object,
     * gives the service this list when it has none, then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder exposes the service through its serviceRef field.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist infoList;
                infoList = audioService.getPlaylist();
                // A service list that is null or empty is replaced by this one; a non-empty list
                // from another screen is left in place.
                if (infoList != null && infoList.size() != 0) {
                    // the service already has a playlist; use it if it matches this one
                    if (playlist.isSameAs(infoList)) {
                        // Sharing the service's object keeps its current index and state visible
                        // to this screen's adapter.
                        playlist = infoList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(infoList);
                        }
                    }
                }
                else {
                    // Autoplay is turned off so the hand-over alone does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over playOnStart's track 0, and
                // each is consumed once. As in refreshList(), it plays only when the service is
                // stopped, or paused on another list.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist()));
                if (pendingAutoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playOnStart = false;
                }
                else if (playOnStart) {
                    if (canAutoPlay) playTrack(0);
                    playOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When bound, points the cache service at the shared audio_cache.dat file and prefetches this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The file switch comes before the prefetch so the prefetch works against the shared
            // cache.
            cacheService.switchCache("audio_cache.dat");
            cacheService.prefetchCache("Radio257236_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Moves the list's index, then, when the adapter has an item there and the service is known,
     * hands over the list and asks the service to play that index. If the binding has lapsed it
     * binds again with the same intent and leaves the UI update to onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a position outside the adapter's list starts nothing
        // even though the index was already moved.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, Radio257236.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropping the cached title view makes updatePlaybackUi read the new now-playing text.
            trackTitleView = null;
            if (! serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Asks the manager to write the list to the JSON file; the list itself is passed through the
     * manager's static slot, set before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.Radio257236.PlaylistManager.action.SAVE", null, Radio257236.this,
                Radio257236_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257236_playlist.json");
        Radio257236_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * statusText is updated even when the title view cannot be found, so a restored or later view
     * still gets the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Saves the scroll position on each pause so refreshList can return to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainedForConfigChange = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds and unregisters so no broadcasts reach the stopped screen, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio257236_PlaylistManager.isSaving(Radio257236.this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarted is reset too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are looked up again after restart; a null title view also makes updatePlaybackUi
        // reload the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * Cancels a lookup that is still running; the item has already been written by
     * onSaveInstanceState by this point when the activity is being recreated.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The flag records that the activity is going through a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back, and the key strings must match there exactly.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is written only when present, so onCreate's getParcelable returns null
        // otherwise.
        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last known value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Puts a fresh, unexpanded list definition into the manager's static slot and asks the manager
     * to expand it from the four resource arrays and save the result. PlaylistManagerReceiver
     * stops the indicator started here on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev661033.app964542.Radio257236.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio257236_PlaylistManager.class);
        // The same path, modes and id as the direct build in onCreate, so both routes produce
        // lists with matching settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257236/radio_playlist_964542_661033_257236";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio257236_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257236_track_files);
        serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257236_track_titles);
        serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257236_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257236_track_types);
        serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257236_playlist.json");
        // Saving after expansion is why the expanded broadcast handler does not save itself.
        serviceIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshIndicator();
    }

    /**
     * Creates the adapter on first use, otherwise swaps the list in, scrolls back to the saved
     * first visible row, and with a connected service runs the pending autoplay: an explicit track
     * first, else track 0 on a fresh start.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257236));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The row index comes from the activity-private preferences written by saveListPosition,
        // defaulting to 0.
        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a connected service the autoplay waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another list; a
                // service that is playing, or paused on this list, is left alone, yet the request
                // is still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingPlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                playOnStart = false;
            }
            else if (playOnStart) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingPlaylist)) {
                    playTrack(0);
                }
                playOnStart = false;
            }
        }
    }

    /**
     * The shuffle mode given to every list this screen builds or loads; the stored one comes first.
     */
    private Playlist.ShuffleMode getPlayMode() {
        SharedPreferences settings = getAudioPreferences();
        String stored = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        // Enum valueOf throws for a stored name that is not a ShuffleMode constant.
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        // Without a stored mode the order is this list's mode, then the service's, then
        // SEQUENTIAL.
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
     * Repeat and shuffle choices live in this named preferences file, separate from the
     * activity-private file getPreferences uses for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        String prefs = "com.mivorio.dev661033.app964542" + ".AudioActivity";
        return getSharedPreferences(prefs, Activity.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, plus the list's playback state and current index, in the
     * activity-private preferences; refreshList reads the row index back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row the position falls back to 0.
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",  playlist.playbackState.name());
                        editor.putInt("currentTrack",  playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise records the request in
     * refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the pending request.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Reloads the content ad once the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The empty body keeps the base class's handling for this callback from running.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Touches the controls only while the service plays this list: the title is re-read only when
     * the cached view was dropped, the time shows the position or 0:00, and the progress loop
     * starts when playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 from the service means no position yet and shows 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                // The progress loop is posted only once the elapsed-time view has been found.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);

                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause in place of play only when the caller reports playing and the service plays this
     * list; either button may be absent from the layout.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) isPlaying = true; else isPlaying = false;
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Background pass over the list that reconciles the cache service's records with files on disk
     * and with current playback, returning whether anything changed so onPostExecute can redraw
     * the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads the list and services through it.
         */
        Radio257236 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;
            // Both the list and the cache service are needed; otherwise nothing is checked and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled every cached file counts as missing, so all cached flags
                // are cleared.
                boolean settingAllowed = CacheSettings.isCacheEnabled();
                boolean settingStartDownloads = CacheSettings.isDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when it plays this list.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only entries the cache service knows as downloaded are reconciled.
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // An entry flagged as cached whose file is missing loses its flag.
                                if (cacheItem.cached) {
                                    boolean isFileAvailable = false;
                                    if (settingAllowed && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        isFileAvailable = file.exists();
                                    }
                                    if (! isFileAvailable) {
                                        activity.cacheService.setFlag(url, false);
                                        modified = true;
                                    }
                                }
                                else {
                                    // A DOWNLOADED entry without the flag is flagged when its file
                                    // exists and reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFileAvailable = false;
                                        if (settingAllowed && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getCachePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            isFileAvailable = file.exists();
                                        }
                                        if (isFileAvailable) {
                                            activity.cacheService.setFlag(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start again when downloading is enabled and the
                                // item is a downloadable non-stream.
                                if (settingStartDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING states left on any row other than the
                                    // current one of this list become STOPPED.
                                    if (!isPlayingPlaylist || ! isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current row gets the live state: STREAMING or PLAYING while
                            // playing, PAUSED when paused.
                            if (isPlayingPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                AudioCacheService cacheService;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService = activity.cacheService;
                                } else {
                                    // A service that is neither playing nor paused leaves the
                                    // current row's state unchanged.
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                    cacheService = activity.cacheService;
                                }
                                cacheService.setStatus(url, newState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; playback states are not
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean isFileAvailable = false;
                                    if (settingAllowed && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        isFileAvailable = file.exists();
                                    }
                                    if (! isFileAvailable) {
                                        activity.cacheService.setFlag(url, false);
                                        modified = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFileAvailable = false;
                                        if (settingAllowed && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.cacheService.getCachePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            isFileAvailable = file.exists();
                                        }
                                        if (isFileAvailable) {
                                            activity.cacheService.setFlag(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                if (activity.cacheService != null) {
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean wasModified = (Boolean)result;
            if (! isCancelled() && wasModified) {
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
     * True for any non-null URL that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null && ! url.equals(lastBadHtml)) return true;
        return false;
    }

    /**
     * Static class holding an explicit activity reference: a result goes through showTrackInfo,
     * and error codes -1 and -3 store the received string in lastBadHtml for later comparisons.
     */
    static final class StreamInfoCallback
            implements StreamInfoTask.ResultListener
    {
        final Radio257236 outer;
        final AudioItem item;

        StreamInfoCallback(Radio257236 radio, AudioItem item)
        {
            outer = radio;
            this.item = item;
        }

        @Override
        public final void onResult(StreamInfo result)
        {
            outer.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int i)
        {
            // Other error codes change nothing.
            if (i == -3 || i == -1)
            {
                outer.lastBadHtml = html;
            }
        }
    }

    /**
     * Replaces the spinner with the info dialog, filling artist, album and year from the metadata,
     * or blanking them when none came back, and resets the scroll offset.
     */
    static final class RemoteInfoCallback
            implements TrackInfoCallback
    {
        final Radio257236 outer;
        final AudioItem item;

        RemoteInfoCallback(Radio257236 radio, AudioItem item)
        {
            outer = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Removing the spinner first keeps it from staying under the info dialog.
            outer.removeDialog(3);
            outer.pendingTask = null;
            outer.trackInfoTitle = item.title;
            if (trackinfo != null)
            {
                outer.trackInfoArtist = trackinfo.artist;
                outer.trackInfoAlbum = trackinfo.album;
                outer.trackInfoYear = trackinfo.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.pendingItem = null;
            outer.showDialog(2);
        }
    }

    /**
     * Posted when the asset cannot be opened; shows the info dialog with only the title and
     * description, after clearing the lookup state.
     */
    static final class TrackInfoErrorRunnable
            implements Runnable
    {
        final Radio257236 outer;
        final AudioItem item;

        TrackInfoErrorRunnable(Radio257236 radio, AudioItem item)
        {
            outer = radio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.pendingTask = null;
            outer.pendingItem = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Posted when the spinner is prepared with no item; removes it and reports that no track info
     * is available.
     */
    static final class NoTrackRunnable
            implements Runnable
    {
        final Radio257236 outer;

        NoTrackRunnable(Radio257236 radio)
        {
            outer = radio;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
