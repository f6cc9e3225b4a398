/*
 * Runs a radio playlist screen: it shows the playlist in a RecyclerView, plays it through a bound
 * AudioService, and gets expandable playlists from Radio257320_PlaylistManager, which it talks to
 * through start intents and local broadcasts. onCreate builds the playlist directly from resource
 * arrays, or asks the manager to load or expand it; onStart binds the audio service and registers
 * three receivers, and onStop undoes both. When the service connects, its playlist and the local
 * one are reconciled, and a pending auto-play may start. The service and the manager then report
 * back through broadcasts, which update the title, the time, the buttons and the list.
 * Context-menu actions for sounds pass through two permission steps, keyed by pendingRequestCode
 * and pendingTrackIndex, and track info uses dialog 3 while fetching and dialog 2 to show the
 * result.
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
 * The activity is its own click listener for the control buttons and its own row-tap and row
 * context-menu listener for PlaylistAdapter, so every UI event in the list and the controls
 * arrives at methods of this class.
 */
public class Radio257320 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the
     * receivers, so it must be set before onStart runs.
     */
    private 		LocalBroadcastManager localBroadcastManager;
    protected	RecyclerView 		recyclerView;
    protected	LinearLayoutManager layoutManager;
    /**
     * URI of the last stream whose status page failed with BAD_STATUS_PAGE or NO_STATUS_PAGE,
     * written by StreamInfoTaskListener.onError. isNewBadHtml compares against it so the same
     * stream is not fetched again. It is saved under the key "LastBad7Html" and volatile makes a
     * write from another thread visible to the next read.
     */
    volatile	String				lastBadHtml;
    /**
     * Request code of the sound action waiting for a permission: 1 is ringtone, 2 notification, 3
     * alarm, and -1 means nothing is pending. It travels with pendingTrackIndex; both are set
     * together and reset to -1 together once the request ends or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private		CacheSyncTask		cacheSyncTask;
    /**
     * When the ringtone, notification and alarm flags are false, onCreateItemContextMenu leaves
     * out their rows and onContextItemSelected ignores their groups. Share starts out enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the playlist comes from the manager service (loaded from a saved file or expanded
     * from resources) rather than being built in place. It is restored from saved state and
     * decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed, and then
     * cleared, by whichever runs first with both playlist and service present: the service
     * connection or refreshPlaylistView. Either one plays track 0 when the service is free.
     */
    private boolean	autoPlayPending;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh item. It is true whenever the playlist is
     * expandable, and it is saved across restarts.
     */
    private	boolean				needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when the menu has no
     * refresh item. startRefreshProgress and stopRefreshProgress only touch the action view when
     * it is non-null.
     */
    private	MenuItem			refreshMenuItem;
    /**
     * The item whose details are being fetched while progress dialog 3 is shown; null when no
     * fetch is running. It is parcelled into saved state so that a restart during the fetch can
     * show the dialog again.
     */
    AudioItem			gettingTrackInfo;
    TrackInfoTask		infoTask;
    /**
     * Texts shown by dialog 2. In onPrepareDialog, a null or empty value hides the heading,
     * divider and text of its section; only the title falls back to a placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info ScrollView. It is captured in onSaveInstanceState and
     * re-applied after the description is set, so a rotation keeps the reading position.
     */
    int	trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * The activity's playlist. The service connection may swap in the service's own instance when
     * both are the same playlist, so that current index and playback state stay shared.
     */
    private Playlist            playlist;
    private		CacheLoader         pendingLoader;
    private Radio257320.AudioServiceReceiver   audioServiceReceiver;
    private Radio257320.SetRingtoneReceiver    setRingtoneReceiver;
    private	Radio257320.PlaylistManagerReceiver					playlistManagerReceiver;
    private View trackInfoView;
    private     AudioService        audioService;
    private     AudioCacheService   audioCacheService;
    private boolean		cacheServiceBound;
    private		SeekBar				seekBar;
    private TextView timeCurrentView;
    private 	ImageButton			playButton;
    private 	ImageButton			pauseButton;
    private 	ImageButton			stopButton;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing. It is saved
     * across restarts and compared with the no_track string when deciding whether to blank the
     * title.
     */
    private		String				statusText;
    /**
     * Records that a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private boolean startProgressPending;
    private int toolbarColor;
    private TextView trackTitleView;
    /**
     * Flipped on each blinkTimer tick, so two ticks make one full hide-and-show cycle of the time
     * view.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Blinks the current-time view, not the title, while playback is paused. The Preparing,
     * Stopped and Playing broadcasts stop it and force the view visible again, so it never stays
     * hidden after a pause ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != timeCurrentView) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the app-name resource is not resolved yet; onCreate fills it once through AppInfo.
     */
    int					appNameRes = -1;
    /**
     * Read from PodcastPreferences in onStart. The intents built here always send the literal
     * player type 3.
     */
    private PlayerType		playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so each new message replaces the text
     * of the same instance instead of creating another.
     */
    private Toast toast = null;
    /**
     * Created with the activity on its thread and used to post dialog removal and dialog display
     * out of the current call.
     */
    private final Handler       handler = new Handler();
    private int themeColor = -536870913;
    private int themeTextColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested stops onStart from
     * calling bindService a second time while a bind is still in flight. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private int displayRotation = -1;
    /**
     * Track to auto-play, taken from the launching intent's "AutoPlayTrack" extra on a fresh start
     * only; -1 means none. When it is set it takes priority over autoPlayPending, and both are
     * cleared together.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it refreshes the controls, resumes blinking if
     * paused, reconciles playlists, and then performs at most one pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef is read; the null checks
            // below cover a reference that is empty.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // If the service is paused on this playlist at connect time, the time view blinks at
            // once instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingPlaylist() && AudioService.PlaybackState.Paused == audioService.getState()) {
                if (null != blinkTimer) {
                    blinkTimer.start();
                }
            }

            // Reconciliation: when the service already holds a non-empty playlist that isSameAs
            // the local one, the service's instance is adopted and pushed into the adapter,
            // keeping its current index. When the service has none or an empty one, the local
            // playlist is handed over. A different non-empty playlist in the service is left as it
            // is.
            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist. For example, a service paused on this same playlist yields false, and
                // a pending auto-play does not override the paused track.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // The explicit track wins. The early return also clears autoPlayPending, so track
                // 0 is not played as well.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects the cache file and prefetches this
     * screen's cache file, in that order.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257320_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A cache loader waiting on the service is dropped when the service goes away.
            pendingLoader = null;
        }
    };
    /**
     * Runs about once per second while audio plays. It copies the service position into the seek
     * bar, when present, and into the time text, and reposts itself only while isPlaying is true,
     * so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    // -1 means the service reports no position. The seek bar then gets -1 and the
                    // time text shows "0:00".
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                } else {
                    int position = audioService.getPosition();

                    if (-1 != position) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared parentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The super call must come first because it sets the content view that the findViewById
        // calls below depend on.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio257320_activity_title);
        // The music-controls stub is filled with the radio control layout. NO_ID keeps the id that
        // the inflated layout root declares, and the stub is hidden if inflation returns nothing.
        ViewStub layoutStub = (ViewStub)findViewById(R.id.music_controls);
        if (layoutStub != null) {
            layoutStub.setLayoutResource(R.layout.radio_controls);
            layoutStub.setInflatedId(View.NO_ID);
            View inflated = layoutStub.inflate();

            if (inflated == null) {
                layoutStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if it is still null and wired only if found, so a layout
        // without one of them is tolerated.
        if (null == playButton)
            playButton = (ImageButton)findViewById(R.id.play);

        if (null != playButton)
            playButton.setOnClickListener(this);

        if (null == pauseButton)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (null != pauseButton)
            pauseButton.setOnClickListener(this);

        if (null == stopButton)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (null != stopButton)
            stopButton.setOnClickListener(this);

        // The recycler is used without a null check, and later code calls getAdapter on it
        // directly. Fixed size tells RecyclerView that adapter changes do not resize the view
        // itself.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // true when a track info dialog was showing or being fetched before the restart
        boolean trackInfoPending = false;
        if(null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item here means a fetch was running when the activity was torn down,
            // which also counts as pending track info.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != gettingTrackInfo)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the title bar text from before the restart.
            if(null != statusText)
                this.setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (null != intent) {
            // The intent extra is honoured only on a fresh start, so a rotation does not start the
            // same track again.
            this.autoPlayTrack = null == savedInstanceState ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Launches from a notification do not auto-play, and neither does any recreated instance.
        this.autoPlayPending = null == savedInstanceState && !fromNotification;
        // When the manager is idle, this instance decides how to build the playlist; otherwise it
        // only restores flags and the spinner and waits for the manager's broadcast.
        if (!Radio257320_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257320_track_types, R.array.Radio257320_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 0 while track info is pending, otherwise 24*60*60*1000 =
                // 86,400,000 ms, and it is passed unchanged to the manager as MAX_AGE_MILLISECS.
                long cacheTime = showingTrackInfo || trackInfoPending ? 0 : 24 * 60 * 60 * 1000;
                this.startPlaylistLoad(cacheTime);
            } else {
                // A non-expandable playlist is built at once from the resource arrays, with
                // shuffle taken from preferences and repeat off, and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257320/radio_playlist_964542_661033_257320";
                expander = expander.withResources(this, R.array.Radio257320_track_files, R.array.Radio257320_track_titles, R.array.Radio257320_track_descriptions, R.array.Radio257320_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            if (null == savedInstanceState) {
                // Flags are recomputed only on a fresh start; a recreated instance keeps the
                // values restored from its bundle.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio257320_track_types, R.array.Radio257320_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion still running in the manager shows the spinner, or queues it until the
            // menu exists.
            if (Radio257320_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // The hardware volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation time is recorded.
        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (null != display) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the primary colour from the toolbar theme.
        this.applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is on, the share item is forced into the toolbar with a share icon;
        // otherwise it is removed from the menu.
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible. A spinner requested before
        // this point is started now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the menu, with false as its extra
        // flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the swatch gave no colour, so the controls keep their background. The text
        // colour is passed on, and applyThemeColor treats -1 as "take the theme colour".
        if(color != -1) {
            this.toolbarColor = color;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(null != controls) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(textColor);
    }

    /**
     * Picks themeColor and tints the play, pause and stop icons, the title and the time with it.
     * When color is -1 and the toolbar theme attribute is 0, themeColor keeps its previous value.
     * themeTextColor is taken from the theme's accent colour relative to themeColor, or equals
     * themeColor when there is no theme.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeContext = ThemeUtils.loadTheme(this, themeId);
                color = ThemeUtils.getPrimaryColor(themeContext);
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }
        this.themeTextColor = this.themeColor;
        int themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeUtils.loadTheme(this, themeResId);
            this.themeTextColor = ThemeUtils.getAccentColor(themeContext, this.themeColor);
        }
        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (null != playButton) {
            // SRC_IN replaces the icon's colour with the tint while keeping the icon's alpha
            // shape.
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (null != pauseButton) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (null != trackTitle) {
            trackTitle.setTextColor(this.themeColor);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (null != timeCurrent) {
            timeCurrent.setTextColor(this.themeColor);
        }

        ImageView stopButton = (ImageView)this.findViewById(R.id.stop);
        if (null != stopButton) {
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
	protected void onDestroy() {
        // The running info task is cancelled with interruption and both fetch fields are cleared,
        // so nothing is left pointing at the destroyed activity's dialogs.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.gettingTrackInfo = null;
        // The service reference is dropped here even though unbinding already happened in onStop.
        this.audioService = null;
        super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the system write-settings screen. If writing is now
        // allowed and a sound request is stored, the flow continues to the storage-permission
        // step; otherwise the stored request is dropped.
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.requestSoundPermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First permission step, used when system settings cannot be written. It remembers the
     * request, explains in a dialog, and on OK opens the system screen for this app's package with
     * request code 50, which brings control back through onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    // Any other button, or cancelling, drops the stored request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second permission step. Without storage permission it asks for it, showing the rationale
     * dialog first when the platform advises it, and the result arrives in
     * onRequestPermissionsResult. With the permission, it sets the sound at once and clears the
     * stored request. For example, requestCode 2 with trackIndex 5 calls setRingtone(5,
     * TYPE_NOTIFICATION).
     */
    private void requestSoundPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Any result other than PERMISSION_GRANTED asks for storage access, showing the rationale
        // first when the platform advises it.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals requestCode at this point, so the
                                // permission result comes back with the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio257320.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks run in order: external storage must be "mounted", a playlist must exist, the index
     * must be valid, the item non-null and not a live stream, and a ringtone also needs phone
     * service. If all pass, SetRingtoneService is started with the item, the playlist folder and
     * the sound type; each failure shows its own toast instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (null != this.playlist) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs phone service; notification and alarm sounds
                    // are allowed on devices without telephony.
                    if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(serviceIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to display names. The value
     * 3, like any other unlisted value, throws IllegalArgumentException; the callers here only
     * pass the three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        AudioItem selectedItem;
        if (-1 != id) {
            switch (item.getGroupId()) {
                case 1:
                    // A disabled sound feature breaks out of the switch, which still returns true,
                    // so the menu item is consumed without any effect.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(1, id);
                        } else {
                            this.requestWriteSettingsPermission(1, id);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(2, id);
                        } else {
                            this.requestWriteSettingsPermission(2, id);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(3, id);
                        } else {
                            this.requestWriteSettingsPermission(3, id);
                        }

                        return true;
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (null != this.playlist) {
                            AudioItem item2 = this.playlist.getItem(id);
                            if (null != item2) {
                                String text = this.nowPlayingText(item2);
                                // Falls back to an app-name message when the track text is empty.
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (null != shareIntent) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Both branches only record the item and show progress dialog 3; onPrepareDialog
                // decides between a stream query and a metadata read.
                case 6:
                    if (null != this.playlist) {
                        selectedItem = this.playlist.getItem(id);
                        if (null != selectedItem) {
                            if (selectedItem.type.isLiveStream()) {
                                this.gettingTrackInfo = selectedItem;
                                this.showDialog(3);
                            } else {
                                this.gettingTrackInfo = selectedItem;
                                this.showDialog(3);
                            }
                        }
                    }

                    return true;
                // Download then play: a PendingIntent that will ask AudioService to play this
                // index is built first and handed to the cache service, or to a DOWNLOAD start
                // intent with AUTOPLAY true. Separate IdGenerator request codes keep the play and
                // load PendingIntents distinct. Live streams and non-downloadable items are
                // skipped but still consumed.
                case 11:
                    if (null != this.playlist) {
                        selectedItem = this.playlist.getItem(id);
                        if (null != selectedItem && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                            if (null != currentPlaylist) {
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257320_PlaylistManager.BROADCAST_PREFIX());
                            if (null != title && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio257320_PlaylistManager.createLoadIntent(this, "Radio257320_playlist.json");
                            // The manager's load intent for this playlist file travels inside the
                            // play intent as a PendingIntent extra.
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (null == pendingPlay) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            if (null != this.audioCacheService) {
                                this.audioCacheService.enqueueDownload(selectedItem.uri, false, true, pendingPlay);
                            } else {
                                Intent autoplayIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                autoplayIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
                                autoplayIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                autoplayIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingPlay);
                                this.startService(autoplayIntent);
                            }

                            this.getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }

                    return true;
                // Download only: this uses the bound cache service when available, otherwise a
                // DOWNLOAD start intent with AUTOPLAY false.
                case 12:
                    if (null != this.playlist) {
                        selectedItem = this.playlist.getItem(id);
                        if (null != selectedItem && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (null != this.audioCacheService) {
                                this.audioCacheService.download(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }

                            return true;
                        }
                    }

                    return true;
                // Cancelling goes only through a bound cache service; without it the choice is
                // consumed with no effect.
                case 13:
                    if (null != this.playlist && null != this.audioCacheService) {
                        selectedItem = this.playlist.getItem(id);
                        if (null != selectedItem) {
                            this.audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }

                    return true;
                case 14:
                case 15:
                    this.playTrack(id);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track.
                case 16:
                    if (audioService != null && null != this.playlist && this.isPlayingPlaylist() && this.playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                case 17:
                    if(audioService != null && null != this.playlist && this.isPlayingPlaylist() && this.playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                // Resetting progress on the current track also rewinds the service; on any other
                // track only the cached progress is set to 0. Either way the list is redrawn to
                // show the new progress.
                case 18:
                    if(audioService != null && null != this.playlist) {
                        if(this.isPlayingPlaylist() && this.playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if(null != audioCacheService) {
                                audioCacheService.setProgress(this.playlist.getUri(id), 0);
                            }

                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if(null != audioCacheService) {
                            audioCacheService.setProgress(this.playlist.getUri(id), 0);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the item's cached audio through the bound cache service, or through a
                // DELETE start intent when the service is not bound.
                case 19:
                    if (null != this.playlist) {
                        selectedItem = this.playlist.getItem(id);
                        if (null != selectedItem) {
                            if (null != audioCacheService) {
                                audioCacheService.deleteCache(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
                                this.startService(deleteIntent);
                            }

                            return true;
                        }
                    }

                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Control buttons send actions to AudioService as start intents. Prev and next move only
        // the local cursor when the service is not playing this playlist.
        if (null != v) {
            switch(v.getId()) {
                case R.id.play:
                    // Play hands the local playlist to the service and requests its current index.
                    // With a null playlist it asks for index 0.
                    if(null != audioService) {
                        audioService.setPlaylist(this.playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (null != playlist) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        this.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(null != audioService) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if(null != audioService) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    // isPlayingPlaylist also ensures audioService is non-null before its action is
                    // read.
                    if(isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                    // state.
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                case R.id.indicator_repeat:

                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A missing playlist or a null
                    // mode counts as OFF, so the first press gives ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (null != this.playlist && null != this.playlist.repeatMode) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
            }
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false are also passed to the superclass.
        boolean handled = false;
        Intent shareIntent = null;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (null != this.playlist) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != this.playlist) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != this.playlist) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The shuffle items set the mode without marking the item handled, so the superclass
            // also receives it.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is empty or the
                // no_track placeholder, wrapped in listening_to and followed by the item URI when
                // that is shareable. Without a service track it uses nowPlayingText of the local
                // current item, and with nothing at all it uses the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitleText = audioService.getNowPlayingText();
                    if (null != trackTitleText && trackTitleText.length() > 0 && !trackTitleText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitleText);
                    }

                    AudioItem mediaItem = audioService.getCurrentItem();
                    if (null != mediaItem && mediaItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + mediaItem.uri;
                    }
                } else if (null != this.playlist && this.playlist.getCurrentIndex() != -1) {
                    text = this.nowPlayingText(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it.
                this.saveListState();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row with no adapter position, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            this.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (null != this.playlist && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (null != item) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later restart does not
                        // treat the dialog as still open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog. If no task is running, it does nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. Loaded or expanded playlists replace the local one,
         * repeat is forced OFF and shuffle comes from preferences, and the result is synced with
         * the service before the list is redrawn. A failed load falls back to expansion, and an
         * expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            if ("com.mivorio.dev661033.app964542.Radio257320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one that isSameAs the old local playlist, meaning the new instance
                // should be handed over below.
                boolean playing = null != Radio257320.this.audioService && (null == Radio257320.this.audioService.getPlaylist() || Radio257320.this.audioService.getPlaylist().isSameAs(Radio257320.this.playlist)) && true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257320.this.getShuffleMode();
                Playlist loadedPlaylist = Radio257320_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    Radio257320.this.playlist = loadedPlaylist;
                    Radio257320.this.playlist.repeatMode = repeatMode;
                    Radio257320.this.playlist.shuffleMode = shuffleMode;
                    // Sync comes before the redraw so the list shows the service's current track.
                    // Only a load saves the playlist again here; expansion asks for saving through
                    // SAVE_AFTER_EXPANDING.
                    Radio257320.this.syncPlaylist();
                    Radio257320.this.refreshPlaylistView();
                    Radio257320.this.savePlaylist();
                    if (playing) {
                        Radio257320.this.audioService.setPlaylist(Radio257320.this.playlist);
                        Radio257320.this.audioService.playerType = 3;
                    }

                    Radio257320.this.updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && AudioService.PlaybackState.Paused == audioService.getState()) {
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt by expansion.
                Radio257320.this.expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = null != Radio257320.this.audioService && (null == Radio257320.this.audioService.getPlaylist() || Radio257320.this.audioService.getPlaylist().isSameAs(Radio257320.this.playlist)) && true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio257320.this.getShuffleMode();
                Playlist loadedPlaylist = Radio257320_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    Radio257320.this.playlist = loadedPlaylist;
                    Radio257320.this.playlist.repeatMode = repeatMode;
                    Radio257320.this.playlist.shuffleMode = shuffleMode;
                    Radio257320.this.syncPlaylist();
                    Radio257320.this.refreshPlaylistView();
                    if (playing) {
                        Radio257320.this.audioService.setPlaylist(Radio257320.this.playlist);
                        Radio257320.this.audioService.playerType = 3;
                    }
                }

                // The spinner is stopped even when the manager returned no playlist.
                Radio257320.this.stopRefreshProgress();
            } else if ("com.mivorio.dev661033.app964542.Radio257320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev661033.app964542.Radio257320.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // The STATUS extra must be a PlaylistStatus constant name; Enum.valueOf throws
                    // for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio257320.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is not playing this screen's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                // The STATE extra must be a PlaybackState constant name, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new title, swaps to the pause button, stops blinking and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (null != blinkTimer && null != timeCurrentView) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop nulls it.
                        if (null == seekBar) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (null != blinkTimer && null != timeCurrentView) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A real title is blanked on stop; the no_track placeholder is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (null != blinkTimer && null != timeCurrentView) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the time view.
                        updatePlayPauseButtons(false);
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                }
                // Every state change redraws the list so rows can show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (null != seekBar) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A real text that arrives while
                // stopped, when a real title was already shown, becomes blank, which keeps the
                // title cleared after a stop.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                if (null == nowPlayingText || 0 == nowPlayingText.length()) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && AudioService.PlaybackState.Stopped == audioService.getState() && null != statusText && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with the service's playback state, and returns whether anything changed so onPostExecute can
     * redraw the list. The radio field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257320 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (null != radio.playlist && null != radio.audioCacheService) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queuedDownloadEnabled = CacheSettings.isDownloadEnabled();
                int i;
                String cachePath;
                if (null != radio.audioService) {
                    boolean isPlayingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in so that no row
                    // matches as current.
                    AudioItem audioItem = isPlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    i = 0;

                    for(int count = radio.playlist.size(); i < count && !this.isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            cachePath = item.uri;
                            boolean isCurrentItem = item.isSameAs(audioItem);
                            if (radio.audioCacheService.isDownloaded(cachePath)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(cachePath);
                                if (cacheItem.cached) {
                                    // A record flagged as cached loses the flag when caching is
                                    // off, the record has no file name, or the file is gone.
                                    if (!cachingEnabled || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(radio.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        radio.audioCacheService.setFlag(cachePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        radio.audioCacheService.setFlag(cachePath, true);
                                    } else {
                                        radio.audioCacheService.setStatus(cachePath, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only when queued downloading is
                                // enabled and the item can be downloaded and is not a live stream.
                                if (queuedDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentItem)) {
                                    radio.audioCacheService.setStatus(cachePath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while audio plays, PAUSED while paused.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(cachePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(cachePath, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(cachePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and no playback states
                    // are touched.
                    i = 0;

                    for(int count = radio.playlist.size(); i < count && !this.isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (radio.audioCacheService.isDownloaded(itemUrl)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.cached) {
                                    if (!cachingEnabled || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(radio.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        radio.audioCacheService.setFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(radio.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        radio.audioCacheService.setFlag(itemUrl, true);
                                    } else {
                                        radio.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }

                    }
                }

		        return changed;
            } else {
	            return false;
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean result of doInBackground decides the redraw, and a cancelled task never
            // redraws.
            if (!this.isCancelled() && (Boolean)result && null != this.radio.recyclerView) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    private void expandPlaylist() {
        // Seeds the manager's shared current playlist with an expander that has path, modes and id
        // but no resource arrays. The arrays travel as resource-id extras of the EXPAND intent,
        // which also asks the manager to save afterwards. The spinner starts at once.
        Intent expandIntent = new Intent("com.mivorio.dev661033.app964542.Radio257320.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio257320_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio257320/radio_playlist_964542_661033_257320";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio257320_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257320_track_files);
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257320_track_titles);
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257320_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257320_track_types);
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257320_playlist.json");
        expandIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshProgress();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio257320_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true until the next onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void refreshPlaylistView() {
        // The adapter is created on first use and afterwards only receives the new playlist. The
        // list then scrolls to the "listIndex" that saveListState stored.
        if (null != this.recyclerView) {
            if (null == this.recyclerView.getAdapter()) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio257320));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (null != preferences) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (null != this.layoutManager) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (null != this.playlist && null != this.audioService) {
                // Same auto-play rule as the service connection: an explicit track wins, and
                // otherwise track 0 plays if autoPlayPending is set. Both play only when the
                // service is stopped, or paused on a different playlist.
                if (this.autoPlayTrack >= 0) {
                    boolean sameTrack = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameTrack) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        // With nothing pending, this returns before clearing any flag.
                        return;
                    }

                    boolean sameTrack = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameTrack) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }


        }
    }

    private SharedPreferences getAudioPreferences() {
        // Named preferences file shared by the shuffle and repeat settings.
        return this.getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored "PLAYLIST_MODE" name wins. Otherwise the mode comes from the local playlist,
        // then from the service, and finally defaults to SEQUENTIAL. A stored name that is not a
        // ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = this.getAudioPreferences();
        String modeName = null != preferences ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (null != modeName) {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (null == shuffleMode) {
            if (null != this.playlist) {
                return this.playlist.shuffleMode;
            }
            if (null != this.audioService) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the mode on the local playlist and, separately, on the service's playlist, persists
        // it with a synchronous commit, and shows the message if one was given.
        if (null != this.playlist) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Sets repeat on the service and on the local playlist and persists it under
        // "REPEAT_MODE"; a null or empty message shows no toast.
        if (null != this.audioService) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (null != this.playlist) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == this.toast) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != this.toast) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void saveListState() {
        // Stores the first fully visible row, with -1 (none fully visible or an empty list) stored
        // as 0, together with the playlist's playback state and current index. getPreferences is
        // private to this activity, and refreshPlaylistView reads "listIndex" back.
        if (null != this.layoutManager) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == listIndex) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if (null != this.playlist) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        int trackIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }

        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file, passing the age limit as
        // MAX_AGE_MILLISECS. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.mivorio.dev661033.app964542.Radio257320.PlaylistManager.action.LOAD", null, this, Radio257320_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257320_playlist.json");
        loadIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses a START intent with player type 3. BIND_AUTO_CREATE creates the service if
        // it is not running.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter intentFilter;
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null, so the pairs stay balanced.
        if(null == audioServiceReceiver) {
            intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Radio257320.AudioServiceReceiver();
            if(null != audioServiceReceiver)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if(null == setRingtoneReceiver) {
            intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new Radio257320.SetRingtoneReceiver();
            if(null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(null == playlistManagerReceiver) {
            intentFilter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257320.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257320.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257320.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new Radio257320.PlaylistManagerReceiver();
            if(null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the bind completes too; it does nothing until audioService is set.
        updatePlaybackUi();
    }

    private void updatePlaybackUi() {
        // Acts only while the service plays this playlist. The title is refreshed only when the
        // title view is unset, as after onStop or playTrack, and the time loop starts one second
        // later when audio is playing.
        if (null != audioService && this.isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (null == trackTitleView) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeText;
                if(-1 != position) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }

                setCurrentTime(timeText);
                boolean playing = audioService.isPlaying();
                if (playing && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }

            // The buttons follow isPlaying, so a paused or stopped service shows the play button.
            this.updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing is reported and the service holds this
        // playlist; play and pause always have opposite visibility and the stop button is not
        // touched.
        boolean playing = isPlaying && isPlayingPlaylist();
        if(null == playButton)
            playButton = (ImageButton)findViewById(R.id.play);

        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(null == pauseButton)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private boolean isPlayingPlaylist() {
        // Tests playlist identity through isSameAs, not whether sound is playing: a paused or
        // stopped service on this playlist also returns true.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if(null == trackTitleView)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if(null != trackTitleView)
            trackTitleView.setText(trackTitle);
    }

    private void setCurrentTime(String time) {
        // The view is looked up lazily because onStop does not clear it but the layout may not
        // have had it earlier.
        if(null == timeCurrentView)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if(null != timeCurrentView)
            timeCurrentView.setText(time);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh. A manager status of EXPANDED triggers a new
        // expansion, SAVED reloads with a one-day limit of 86,400,000 ms, and any other status
        // does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257320_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so a later refreshPlaylistView can restore
        // it.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate. The scroll offset is captured from the live view only
        // while dialog 2 is showing; otherwise the last stored value is written.
        if (null != this.gettingTrackInfo) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && null != this.trackInfoView) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        // For dialog 2, each optional section (artist, album, year, trackInfoShoutcast,
        // description) shows its heading, divider and text only when the value is non-empty, and
        // otherwise sets all three to GONE. The title falls back to track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && null != this.trackInfoView) {
                textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (null != textView) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (null != sv) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out. Scrolling earlier would be clamped to the old content
                            // height.
                            sv.post(new Runnable() {
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3, starts the fetch for gettingTrackInfo. A live stream is queried unless
            // its URI equals lastBadHtml, in which case track info is shown at once with the empty
            // stream info. Other items read metadata from an asset file descriptor or from the
            // remote URI.
            AudioItem item = this.gettingTrackInfo;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.gettingTrackInfo = item;
                        StreamInfoTaskListener listener = new StreamInfoTaskListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.gettingTrackInfo = item;
                    AssetMetadataTaskListener listener = new AssetMetadataTaskListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.infoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            // A non-empty playlist folder is prefixed, so folder "music" and uri
                            // "a.mp3" open the asset "music/a.mp3".
                            String pathPrefix = null != this.playlist ? this.playlist.folder : null;
                            if (pathPrefix != null && !"".equals(pathPrefix)) {
                                fileName = pathPrefix + "/" + fileName;
                            }

                            AssetFileDescriptor fd = this.getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            this.infoTask = null;
                            this.gettingTrackInfo = null;
                            // The failure is posted so the progress dialog is removed after the
                            // current showDialog call has finished, and a toast reports it.
                            if (null != this.handler) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio257320.this, getString(R.string.getting_track_info_error), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the dialog is removed on a later turn of the handler.
                if (null != this.handler) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (this.playlistExpandable && !Radio257320_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (null != this.cacheSyncTask) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding clears both bind flags so the next onStart binds again.
        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if(null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so updatePlaybackUi sets the title again after the restart, and
        // the Stopped handler looks up the seek bar again.
        trackTitleView = null;
        seekBar = null;
        this.stopRefreshProgress();
    }

    private void startRefreshProgress() {
        // Expands the refresh item's action view when the item exists. Otherwise it records the
        // request so onCreateOptionsMenu can start it later.
        boolean startProgressWhenReady;
        if (null != this.refreshMenuItem) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

        this.startProgressPending = startProgressWhenReady;
    }

    private void stopRefreshProgress() {
        if (null != this.refreshMenuItem) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressPending = false;
    }

    private void syncPlaylist() {
        // When the service's playlist isSameAs the local one but does not match it, the local
        // current index is moved to the service's current track. The service's own index is used
        // unless it is -1 or points at a different item, in which case the current item is looked
        // up locally by identity and then by URI. A different service playlist ends the method
        // without a handover; otherwise the local playlist gets the service state and is handed to
        // the service.
        if (null != this.playlist) {
            if (null != this.audioService) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                if (null != servicePlaylist) {
                    Playlist.ensureInitialized();
                    // Playlist.ensureInitialized runs before matches is called.
                    if (!servicePlaylist.matches(this.playlist)) {
                        if (!servicePlaylist.isSameAs(this.playlist)) {
                            return;
                        }

                        int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                        if (-1 == serviceTrackIndex || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), this.audioService.getCurrentItem())) {
                            AudioItem currentItem = this.audioService.getCurrentItem();
                            if (null != currentItem) {
                                serviceTrackIndex = this.playlist.indexOf(currentItem);
                                if (-1 == serviceTrackIndex) {
                                    serviceTrackIndex = this.playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                serviceTrackIndex = -1;
                            }
                        }

                        if (this.playlist.isValidIndex(serviceTrackIndex)) {
                            this.playlist.setCurrentIndex(serviceTrackIndex);
                        }
                    }

                    this.playlist.playbackState = this.audioService.getState();
                }

                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
            }
        }
    }

    private String nowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)", keeping only the parts that are present, then
        // appends the item URI when it is shareable. For example, title "Song", album "A", no
        // artist and year "1999" give "Song (A, 1999)". Without a title the URI alone is used, and
        // the result is always wrapped in listening_to, even for a null item.
        String text = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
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

                text = title;
            } else {
                String mediaLink = item.uri;
                if (null != mediaLink && mediaLink.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    private void savePlaylist() {
        // The current playlist must be placed in the manager's shared holder before the SAVE
        // intent starts the service.
        Intent saveIntent = new Intent("com.mivorio.dev661033.app964542.Radio257320.PlaylistManager.action.SAVE", null, this, Radio257320_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257320_playlist.json");
        Radio257320_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private void playTrack(int trackIndex) {
        // The local cursor moves first. Playback needs both an adapter item at that index and a
        // service; the service receives this playlist and a PLAY intent with the index.
        if (null != this.playlist) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the title from the service
            // again.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind; otherwise the controls are
            // refreshed immediately.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; otherwise any phone type
        // other than NONE does.
        return null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isNewBadHtml(String url) {
        // True for a non-null URL that differs from the last stream that failed its status page;
        // null is never new.
        return null != url && !url.equals(this.lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Fetch state is cleared at once; the dialog change is posted so it happens on the
        // handler's thread after the caller returns.
        this.infoTask = null;
        this.gettingTrackInfo = null;
        if (null != this.handler) {
            this.handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String status;
                    // StreamInfo.empty() is compared by reference: any other instance adds the
                    // song title after two line separators and builds the status lines (online or
                    // offline from status, current and unique listeners, peak, maximum, bitrate).
                    // The empty info keeps only the item title and a blank status.
                    if (null != streamInfo && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status = status + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{streamInfo.currentListeners, streamInfo.uniqueListeners});
                        status = status + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{streamInfo.peakListeners});
                        status = status + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{streamInfo.maxListeners});
                        status = status + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{streamInfo.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                        status = "";
                    }

                    trackInfoShoutcast = status;
                    // Artist, album and year are set empty so those sections are hidden, and the
                    // scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** <p>
     * Listener for the stream info requested for a track
     * </p>
     */
    static final class StreamInfoTaskListener implements StreamInfoTask.ResultListener {

        /** Access to the main activity in order to handle the result */
        final Radio257320 radio;
        /**
         * Passed back to showTrackInfo together with the received stream info.
         */
        final AudioItem item;

        /**
         * Constructor
         * @param radio the main activity in order to handle the result
         * @param item the item the stream info was requested for
         */
        StreamInfoTaskListener(Radio257320 radio, AudioItem item) {
            this.item = item;
            this.radio = radio;
        }

        /**
         * <p>
         * Handles stream information after it was received.
         * </p>
         *
         * @param streamInfo the stream info received
         */
        @Override
        public final void onResult(StreamInfo streamInfo) {
            // showTrackInfo clears the fetch fields and posts the dialog change, so this can be
            // called away from the main thread.
            radio.showTrackInfo(item, streamInfo);
        }

        /**
         * <p>
         * Handles an error; the stream's URI is kept only for BAD_STATUS_PAGE and NO_STATUS_PAGE.
         * </p>
         *
         * @param uri the stream's URI the task was run with
         * @param errCode the error code
         */
        @Override
        public final void onError(String uri, int errCode) {
            // For any other code the URI is dropped and lastBadHtml keeps its previous value.
            switch (errCode) {
                case StreamInfoTask.BAD_STATUS_PAGE:
                case StreamInfoTask.NO_STATUS_PAGE:
                    radio.lastBadHtml = uri;
                    break;
                default:
                    break;
            }
        }
    }
}
