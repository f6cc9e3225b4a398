/*
 * Shows one radio playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService. Track state comes back to the screen through local broadcasts. The playlist
 * is either built directly from array resources or, when those resources need expanding, loaded,
 * expanded and saved by the Radio257325_PlaylistManager service, which answers with broadcasts
 * that replace the shared playlist field. onCreate builds or requests the playlist, onStart binds
 * the audio service and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters. A one-shot auto-play request is consumed by whichever of onServiceConnected and
 * refreshList first has both a playlist and a service. Per-track context menu entries run track
 * info lookups, sharing, downloads through AudioCacheService, and setting a track as a system
 * sound behind permission prompts.
 */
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
 * PlaylistAdapter rows call back into onItemClick and onCreateItemContextMenu through the two
 * adapter listener interfaces, while onClick receives the transport and indicator buttons; the
 * adapter is created in refreshList with this activity passed as every listener.
 */
public class Radio257325
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The same file name goes to the manager's save, load and expand actions and to the reload
     * intent built for download-and-play, so a playlist saved under it is the one found on the
     * next load.
     */
    private static final String PLAYLIST_FILENAME = "Radio257325_playlist.json";
    private static boolean initialFlag = true;

    /**
     * Holds -1 until onCreate resolves it through AppInfo; it is only read to build the app-name
     * fallback text for sharing.
     */
    int appNameRes = -1;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;

    private String statusText;
    /**
     * Both colours start at this default and applyThemeColor overwrites them as soon as onCreate
     * finishes and again when the toolbar swatch arrives.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * -1 in either field means no sound request is waiting. setSoundWithPermission and
     * requestWriteSettingsPermission fill them, and onActivityResult or onRequestPermissionsResult
     * consume and reset them, as do the dialogs' decline and cancel paths.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused so a new message replaces the text of the one on screen instead of
     * queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * serviceBound is true only between onServiceConnected and either a disconnect or the unbind
     * in onStop; bindRequested stops onStart from issuing a second bind while one is already
     * pending, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Taken from the binder's serviceRef, so it can be null even after connecting; every use in
     * this class checks it first. onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection; while it is null, the download and delete menu actions
     * fall back to starting AudioCacheService with an intent, and cancel does nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    
    /**
     * Local broadcasts stay inside this app; the three receivers below are registered with it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * As initialized, the ringtone, notification and alarm entries are not added to the context
     * menu and their handlers do nothing, while sharing is offered both in the context menu and in
     * the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own instance, and
     * the manager receiver swaps it for the manager's last playlist, so its identity can change at
     * any of those points.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView listView;
    /**
     * The item whose track info is being fetched. It is saved as a parcelable so that after
     * recreation onCreate still knows a lookup was in progress and loads the playlist with a zero
     * age.
     */
    private AudioItem pendingItem;

    private TextView titleView;
    private TextView timeView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * autoPlayTrack is an explicit index from the launch intent and wins over autoPlayOnStart,
     * which plays index 0; both are cleared once one path has acted so playback is not started
     * twice.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;

    /**
     * needRefreshAction keeps the refresh item in the options menu; refreshSpinning records that
     * the spinner should be shown, so it can be started once the menu item exists.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    private MenuItem refreshItem;

    /**
     * Flipped on each blinker tick; starting from false, the first tick hides the time view, the
     * second shows it, and so on while paused.
     */
    private boolean blinkOn = false;

    /**
     * Blinks the elapsed-time text while this playlist is paused; the state handlers stop it and
     * force the view visible again on Preparing, Stopped and Playing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Remembers the stream URL whose last info lookup returned null. isNewUrl is false for it, so
     * a repeat request shows a title-only dialog instead of trying again. volatile makes its
     * writes from the info callback visible across threads.
     */
    private volatile String lastFailedUrl;
    /**
     * The running lookup; the progress dialog's cancel listener and onDestroy cancel it, and each
     * callback clears it when it finishes.
     */
    private TrackInfoTask infoTask;
    /**
     * showingTrackInfo and the trackInfo fields are the contents of dialog 2; onSaveInstanceState
     * stores them and onCreate restores them, so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog to fill it and by
     * onSaveInstanceState to capture its scroll offset.
     */
    private View trackInfoView;

    private boolean retainingInstance;

    /**
     * Created with the activity, so it posts to the main looper; lookup callbacks use it to touch
     * dialogs and fields on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;

    /**
     * True when the track resources describe a playlist that must be expanded by the manager; it
     * chooses between manager loading and direct building in onCreate, and it gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast assumes AudioService returns a ServiceBinder from onBind; any other binder
            // type would throw ClassCastException here.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Runs as soon as the service reference is set so the controls and time reflect what
            // the service is already doing.
            updatePlaybackUi();

            // Restarts the blink if the service is paused on this playlist, since the Paused
            // broadcast may have gone out before this activity was listening.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist means nothing else claims the service, so it takes
                // this activity's playlist with auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // the service has an empty playlist so configure from this activity
                    audioService.setPlaylist(playlist);
                    // Every place in this class that sets a player type on the service or its
                    // intents uses the value 3.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // the playlists match, so use the service playlist instead
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play only when the service is stopped or paused on another playlist.
                // Example: reopening while the service is paused on this same playlist gives
                // false, so the paused track is not restarted.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent takes precedence; both flags are cleared even
                // when playback was not allowed, so refreshList will not try again.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // Switches the service to the shared audio_cache.dat file and then prefetches this
            // activity's own cache file.
            cacheService.switchCache("audio_cache.dat");
            cacheService.prefetchCache("Radio257325_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache loader is dropped with the connection; download and delete then fall back
            // to starting AudioCacheService with an intent.
            cacheLoader = null;
        }
    };

        /* ==================== ACTIVITY ==================== */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate runs first because the base activity sets the content view through the
        // setContentView override below, and the lookups that follow need that layout.
        super.onCreate(savedInstanceState);

        Context ctx = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257325_activity_title);

        // The controls stub is filled with the radio controls layout; NO_ID as the inflated id
        // leaves the inflated root's own id in place, and a null result hides the stub.
        ViewStub mcStub = (ViewStub)findViewById(R.id.music_controls);
        if (mcStub != null)
        {
            mcStub.setLayoutResource(R.layout.radio_controls);
            mcStub.setInflatedId(View.NO_ID);
            View mcView = mcStub.inflate();
            if (mcView == null)
            {
                mcStub.setVisibility(View.GONE);
            }
        }

        // Each button field is looked up once and reused; the null checks allow a controls layout
        // without that button.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // The recycler is assumed to exist in audio_main and is not null-checked; the layout
        // manager is kept in a field so savePlaybackState and refreshList can read and set the
        // scroll position.
        listView = (RecyclerView)findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(ctx);
        listView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            appNameRes = AppInfo.getAppNameRes(this);
        }
        // restored tells later steps that this is a recreation, which suppresses intent auto-play
        // and the recomputing of playlist flags.
        boolean restored = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo)
            {
                // gettingTrackInfo, when true, makes the playlist load below pass 0 instead of
                // the one-day age.
                gettingTrackInfo = true;
            }
            // Read under the same key onSaveInstanceState writes; the two keys must stay
            // identical.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null saved item means a lookup was interrupted, so gettingTrackInfo makes the
            // playlist load below pass 0 instead of the one-day age.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the last title shown in the controls, including an error message set by the
            // audio service receiver.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            
            // Restored so that onCreateOptionsMenu restarts the spinner if an expansion was still
            // running when the activity was torn down.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            restored = true;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The intent's auto-play track is honoured only on a fresh start; after a rotation it
            // is forced to -1 so playback is not restarted.
            autoPlayTrack = restored ? -1 : intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher gives true and plays track 0 once the service
        // connects; a launch from the notification or a recreation gives false.
        autoPlayOnStart = (restored == false && !fromNotification);

        // While the manager is idle this activity decides the source itself; otherwise the
        // manager's pending broadcast will deliver the playlist.
        if (!Radio257325_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257325_track_types,
                    R.array.Radio257325_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, so a saved playlist up to one day old is
                // accepted; 0 is passed while track info is showing or being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the four array resources
                // with automatic expansion, the saved shuffle mode and repeat off; the id is the
                // class name, the same id expandPlaylist gives its template.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio257325/radio_playlist_964542_661033_257325";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
                        R.array.Radio257325_track_files,
                        R.array.Radio257325_track_titles,
                        R.array.Radio257325_track_descriptions,
                        R.array.Radio257325_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // refreshList attaches the adapter and, if the service is already known, handles
                // pending auto-play.
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed because no saved state holds them; on
            // recreation the restored values are kept.
            if (!restored)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio257325_track_types,
                        R.array.Radio257325_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the refresh item does not exist yet, updateRefreshMenu only sets refreshSpinning,
            // and onCreateOptionsMenu starts the spinner later.
            if (Radio257325_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The current display rotation is stored in lastRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display =  windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing 0xffffffff makes applyThemeColor take the text colour from the toolbar theme
        // instead of using the argument.
        applyThemeColor(0xffffffff);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257325_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key; the result is whatever
        // that checker reports for this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private SharedPreferences getPrefs()
    {
        // A named private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE entries
        // written by setPlaylistMode and setRepeatMode.
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Activity.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // A stored name is converted with valueOf, which throws IllegalArgumentException for a
        // name that is not a ShuffleMode constant. With nothing stored, the mode comes from the
        // local playlist, then the service, then SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The local and service playlists may be the same object after onServiceConnected; setting
        // both keeps them in step when they are not.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // commit writes synchronously, so the stored mode is in place before the next
            // getShuffleMode call reads it.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the shuffle indicator passes a message, which
        // is shown.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service gets the mode through its setter while the local playlist field is set
        // directly, then the choice is stored under REPEAT_MODE.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast is created lazily with empty
     * text and then given the message.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Share is forced to show as an action with its icon when shareVisible is set, and removed
        // from the menu otherwise.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is only kept when the action is wanted; a pending spin recorded in
        // refreshSpinning is started now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload decides the return value after this class's
        // items are set up.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Each pause stores the list scroll position, playback state and current index in the
        // activity's preferences.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = true;
        int id = item.getItemId();

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Shuffle cases apply the mode and still pass the item to the base class by clearing
        // itemHandled; the repeat cases pass it on only when there is no playlist.
        switch(id)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    // Stop is sent as a service intent rather than a direct call, so the service
                    // handles it through the same path as other actions.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                String shareString = "";
                // With a track in the service, the text is the service's now-playing line wrapped
                // in the listening_to string, followed by the track URI when shareable. Example:
                // title "News" and URI u give listening_to("News") + " " + u.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri())
                    {
                        if (shareString.length() > 0)
                        {
                            shareString += " ";
                        }
                        shareString += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareString = getNowPlayingText(playlist.getCurrentItem());
                }
                // An empty share text falls back to the listening_to string around the app name.
                if (shareString.length() == 0)
                {
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sendIntent);
                break;

            case R.id.refresh:
                // The scroll and playback state are saved before the manager replaces the playlist
                // through its expanded broadcast.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This item only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                itemHandled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    itemHandled = false;
                }
                break;

            default:
                itemHandled = false;
                break;
        }

        if (itemHandled == false)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The group id selects the action and the item id carries the track index, matching how
        // onCreateItemContextMenu adds each entry as menu.add(group, index, …).
        int groupId = item.getGroupId();
        int trackIndex = item.getItemId();
        // An entry without an item id carries no track index, so it goes to the base class.
        if (trackIndex == View.NO_ID)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        PendingIntent autoplayIntent = null;

        switch (groupId)
        {
            // Each sound entry needs the write-settings permission first; when it is granted the
            // storage permission step follows, otherwise the settings screen is offered and
            // onActivityResult resumes.
            case 1: // ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;

            case 2: // notification
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;

            case 3: // alarm
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            case 4: // share
                if (shareEnabled)
                {
                    // intent stays null on any failure so that only a fully built share intent is
                    // started.
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            // Unlike the options-menu share, this uses the selected row's item
                            // rather than the service's current track.
                            String shareString = getNowPlayingText(selectedItem);
                            if (shareString.length() == 0)
                            {
                                shareString = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;

            case 6: // track info
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        // The item is stored as pendingItem and the progress dialog 3 is shown;
                        // onPrepareDialog for dialog 3 then starts the actual lookup.
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;

            case 11: // download and play
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        // Live streams and items that are not downloadable are skipped silently,
                        // and the method still returns true.
                        boolean downloadAllowed = selectedItem.isDownloadable() && !selectedItem.type.isLiveStream();
                        if (downloadAllowed)
                        {
                            // A fresh request code per PendingIntent keeps concurrent
                            // download-and-play requests from resolving to the same pending
                            // intent, since PendingIntent matching ignores extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            // The play intent carries everything the service needs to start the
                            // track after the download: index, player type, playlist id, the
                            // manager's action prefix, the title when present, and a pending
                            // intent that reloads the playlist from PLAYLIST_FILENAME.
                            Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio257325_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio257325_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // The autoplay pending intent goes to the bound cache service when
                            // available, or inside a DOWNLOAD intent with AUTOPLAY true; break
                            // then leads to the analytics calls after the switch.
                            if (autoplayIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.enqueueDownload(
                                            selectedItem.uri,
                                            false,
                                            true,
                                            autoplayIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                break;
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                return true;

            case 12: // download
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        boolean downloadAllowed = selectedItem.isDownloadable() && !selectedItem.type.isLiveStream();
                        // A plain download uses the same allow rule as download-and-play, with
                        // AUTOPLAY false on the fallback intent.
                        if (downloadAllowed)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(selectedItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;

            case 13: // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;

            case 19: // delete
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        // Deleting uses the bound service when present, otherwise a DELETE intent
                        // to AudioCacheService.
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(selectedItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 16: // pause
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the selected row is the service's current track
                    // on this same playlist; for any other row nothing is sent.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17: // stop
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 18: // reset
                if (audioService != null && playlist != null)
                {
                    // Reset rewinds the service only for its current track, but with a cache
                    // service it zeroes the stored progress of any row; the list is redrawn
                    // whenever something changed.
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 14: // play
            case 15: // play
                // Both play entries go through playTrack and then fall out of the switch to the
                // analytics calls.
                playTrack(trackIndex);
                break;

            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Dialog 2 is the track info dialog; its view is kept in trackInfoView because
            // onPrepareDialog fills it each time it is shown.
            case 2:
            {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // recording the dialog as open, so it is not restored after
                                // rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            // Dialog 3 is an indeterminate progress dialog shown while a lookup runs.
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // showDialog(3) builds a new one and onPrepareDialog starts a fresh
                        // lookup; if no task is running the cancel does nothing extra.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Each of the five sections is shown with its text when the matching field is
                // non-empty and hidden with its heading and divider otherwise; the title falls
                // back to a no-title string.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById((R.id.title_text));
                    if (titleView != null)
                    {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById((R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById((R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById((R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById((R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById((R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out its text;
                            // before that the scroll view has no height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById((R.id.scrollview));
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Preparing dialog 3 starts the lookup for pendingItem; each completion path
                // removes dialog 3 and, with a title present, shows dialog 2.
                if (pendingItem != null)
                {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream())
                    {
                        // Example: a first lookup of URL U that returns null stores U, so asking
                        // again for U skips the network and shows the empty info; a successful
                        // lookup clears the stored URL.
                        if (isNewUrl(item.uri))
                        {
                            pendingItem = item;
		            		TrackInfoTaskListener cb = new TrackInfoTaskListener()
		            		{
                                public final void onTrackInfo(StreamInfo info)
                                {
                                    infoTask = null;

                                    if (info == null)
                                    {
                                        lastFailedUrl = item.uri;
                                    }
                                    else
                                    {
                                        lastFailedUrl = null;
                                    }

                                    showTrackInfo(item, info);
                                }
		            		};
                            StreamInfoTask task = new StreamInfoTask(cb);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        // Non-stream items use a metadata callback that posts to the main thread,
                        // copies album, artist and year with empty strings for missing values, and
                        // takes title and description from the item.
                        TrackInfoCallback cb = new TrackInfoCallback()
                        {
                            public final void onTrackInfo(final TrackInfo info)
                            {
                                infoTask = null;
                                pendingItem = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            if (info != null)
                                            {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                if (info.album != null && info.album.length() > 0)
                                                {
                                                    trackInfoAlbum = info.album;
                                                }
                                                trackInfoArtist = "";
                                                if (info.artist != null && info.artist.length() > 0)
                                                {
                                                    trackInfoArtist = info.artist;
                                                }
                                                trackInfoYear = "";
                                                if (info.year != null && info.year.length() > 0)
                                                {
                                                    trackInfoYear = info.year;
                                                }
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;

                                                // showingTrackInfo is set before showDialog(2)
                                                // because onPrepareDialog fills the dialog only when
                                                // it is true.
                                                if (trackInfoTitle != null)
                                                {
                                                    showingTrackInfo = true;
                                                    Radio257325.this.showDialog(2);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // Asset items open a file descriptor under the playlist folder when it is
                        // non-empty. Example: folder "f" and uri "a.mp3" open "f/a.mp3".
                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(cb);
                            infoTask = assetTask;
                            try
                            {
                                String filename = item.uri;
                                String baseDir = playlist != null ? playlist.folder : null;
                                if (baseDir != null && !"".equals(baseDir))
                                {
                                    filename = baseDir + "/" + filename;
                                }
                                assetTask.execute(getAssets().openFd(filename));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        public final void run()
                                        {
                                            removeDialog(3);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            if (trackInfoTitle != null)
                                            {
                                                showingTrackInfo = true;
                                                Radio257325.this.showDialog(2);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Other items are read remotely by URI through RemoteMetadataTask.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(cb);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // no item to look up, so just close the progress dialog
                    if (mainHandler != null)
                    {
                        // Posted rather than called directly because this runs inside the dialog's
                        // prepare step, before the dialog has finished showing.
                        mainHandler.post(new Runnable()
                        {
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the lookup state at once, then posts to the main thread to swap the progress dialog
     * for the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info)
    {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);
                    // With no stream info the dialog shows only the item title. Otherwise the song
                    // title follows after a blank line, and the stream section lists online
                    // status, current and unique listeners, peak, maximum and bitrate on separate
                    // lines.
                    if (info == null || info == StreamInfo.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle += lineSeparator + lineSeparator + info.getSongTitle();
                        }

                        trackInfoShoutcast = getString((info.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Scroll is reset so a new info dialog opens at the top instead of at the
                    // previous dialog's offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Radio257325.this.showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same layout slot used by onCreate.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy()
    {
        // A lookup still running is cancelled so its callback does not act on a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // The item is stored only while a lookup is in progress, which is how onCreate detects an
        // interrupted lookup.
        if (pendingItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastFailedUrl);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is open;
        // otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View dialogView = (View) trackInfoView.findViewById((R.id.scrollview));
            if (dialogView != null)
            {
                trackInfoScrollY = dialogView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // Stored so onCreate can restore the refresh action, the spinner and the expandable flag
        // without asking the manager again.
        savedState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart: an EXPANDED status triggers a
        // new expansion, and a SAVED status reloads the file if it is under a day old.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio257325_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start so a preference change made elsewhere takes effect when returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE so the service is created if needed; the START action and
        // player type extra travel with the bind intent.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so starts and stops stay paired.
        if (audioServiceReceiver == null)
        {
            intentFilter = new IntentFilter(
                    "com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null)
        {
            intentFilter = new IntentFilter(
                    "com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            intentFilter = new IntentFilter(
                    "com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
	    // Refreshes the controls immediately in case the service was already connected before this
	    // start.
	    updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it,
        // which would write the file itself.
        if (playlistExpandable && !Radio257325_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The cache pass is cancelled before unbinding because it reads audioService and
        // cacheService from the background thread.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the views are looked up again after a restart; a null titleView also lets
        // updatePlaybackUi rewrite the title.
        titleView = null;
        progressBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // 50 is the request code used when opening the write-settings screen. If write access
            // is still denied the pending request is dropped; if it was granted the storage
            // permission step continues with the saved request code and track.
            case 50:
                boolean writeEnabled = canWriteSettings();
                if (!writeEnabled)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                else if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* ==================== ==================== */

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int textColor)
    {
        // -1 means no status bar colour is available, so the controls keep their background and
        // only the text colour is applied.
        if (statusBarColor != -1)
        {
            toolbarColor = statusBarColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    private void applyThemeColor(int textColor)
    {
        // 0xffffffff asks for the toolbar theme's primary colour; when the theme attribute is
        // missing, this.textColor keeps its previous value.
        if (textColor == 0xffffffff)
        {
            int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, toolbarTheme));
                this.textColor = textColor;
            }
        }
        else
        {
            this.textColor = textColor;
        }

        // The tint defaults to the text colour and becomes the theme's accent colour when a
        // toolbar theme is defined.
        tintColor = this.textColor;
        int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, toolbarTheme), this.textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the text
        // colour; the title and time text use the same colour.
        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if (playBtn != null)
        {
            playBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if (pauseBtn != null)
        {
            pauseBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTxt = (TextView)findViewById(R.id.track_title);
        if (titleTxt != null)
        {
            titleTxt.setTextColor(this.textColor);
        }
        TextView currentTxt = (TextView)findViewById(R.id.time_current);
        if (currentTxt != null)
        {
            currentTxt.setTextColor(this.textColor);
        }
        ImageView stopBtn = (ImageView)findViewById(R.id.stop);
        if (stopBtn != null)
        {
            stopBtn.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/* ==================== BINDING ==================== */

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service exists and its playlist matches the local one by isSameAs;
        // most playback UI updates are gated on this.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds "title (artist, album, year)" keeping only non-empty parts, adds the URI when
     * shareable, and wraps the result in the listening_to string. Example: title "Song", artist
     * "A", year "1999", no album gives "Song (A, 1999)".
     */
    private String getNowPlayingText(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artistTxt = item.artist;
                String albumTxt = item.album;
                String yearTxt = item.year;
                boolean hasArtist = (artistTxt != null && artistTxt.length() > 0);
                boolean hasAlbum = (albumTxt != null && albumTxt.length() > 0);
                boolean hasYear = (yearTxt != null && yearTxt.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    description = title + " (";

                    if (hasArtist)
                    {
                        description += artistTxt;
                        if (hasAlbum)
                        {
                            description += ", " + albumTxt;
                        }
                        if (hasYear)
                        {
                            description += ", " + yearTxt;
                        }
                    }
                    else if (hasAlbum)
                    {
                        description += albumTxt;
                        if (hasYear)
                        {
                            description += ", " + yearTxt;
                        }
                    }
                    else if (hasYear)
                    {
                        description += yearTxt;
                    }

                    description += ")";
                }
                else
                {
                    description = title;
                }

                if (item.hasShareableUri() == true)
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);
        return description;
    }


	/* ==================== CLICK LISTENERS ==================== */

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            // Play hands the whole local playlist to the service and starts at the playlist's
            // current index, or 0 without a playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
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
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service when it is playing this playlist; otherwise only
            // the local current index moves and the list is redrawn.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
            // stored mode rather than the playlist field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
            // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing
            // playlist or mode as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Invalid indexes produce an empty menu; group ids here must match the cases in
        // onContextItemSelected, and the item id is the row index.
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);

                    // Track info is offered only when the row has an item; otherwise the header
                    // falls back to the generic title.
                    menu.add(6,
                            index,
                            0,                R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }


                // The ringtone entry also requires a phone-capable device, since setAsRingtone
                // refuses ringtones without one.
                if (ringtoneEnabled && hasPhoneService())
                {
                    menu.add(1,
                            index,
                            0,            R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled)
                {
                    menu.add(2,
                            index,
                            0,            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(3,
                            index,
                            0,            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(4,
                            index,
                            0,            R.string.audio_context_menu_share);
                }

            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);


        getEventName();
        getActivityTitleForAnalytics();
    }

        /* ==================== PERMISSIONS ==================== */

    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        // The request is recorded first so that a rationale dialog or the system permission
        // callback can finish it later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK asks for storage access using the recorded request code, so
                                // the result arrives in onRequestPermissionsResult as 1, 2 or 3.
                                switch (which)
                                {
                                    // Declining or cancelling clears the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257325.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Without a rationale the permission is requested directly, using the request code
                // as the sound type selector.
                ActivityCompat.requestPermissions(Radio257325.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // With storage access already granted, the sound is set at once: code 1 is ringtone, 2
            // notification and 3 alarm, after which the pending request is cleared.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /* ==================== WRITE SETTINGS ==================== */

    private boolean canWriteSettings()
    {
        boolean writeEnabled = true;
        // Before Android M no runtime write-settings grant exists, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeEnabled = Settings.System.canWrite(this);
        }
        return writeEnabled;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The confirm dialog explains the need; OK opens the system write-settings screen for this
        // package with request code 50, and decline or cancel clears the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                                startActivityForResult(intent,50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, whether granted, denied or handled by
        // the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel and tells them apart by the which argument; back
        // or outside-touch cancellation goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /* ==================== PLAYBACK ==================== */

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The local current index is set before the service is told, so the list highlights
            // the chosen row even if no play intent is sent.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        // The item is taken from the adapter, so without an adapter, or for an index it cannot
        // resolve, nothing is sent to the service.
        AudioItem item = ((adapter != null) ? adapter.getItem(index) : null);

        if (item != null &&
                audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Clearing titleView makes the next updatePlaybackUi set the title from the service's
            // now-playing text.
            titleView = null;

            // If the service is not yet bound, the play intent is reused for binding, and
            // onServiceConnected refreshes the UI instead.
            if (serviceBound == false)
            {
                bindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        // External storage must be mounted because the ringtone service works with files there.
        boolean goodStorage =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (goodStorage == true)
        {
            AudioItem selectedItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null)
                {
                    boolean done = false;

                    // Live streams and, on devices without a phone, ringtones are refused with a
                    // toast; done lets both checks share a single return.
                    if (selectedItem.type.isLiveStream())
                    {
                        // live streams cannot be used as a sound
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        done = true;
                    }

                    if (done == false &&
                            hasPhoneService() == false &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        done = true;
                    }

                    if (done == true)
                    {
                        return;
                    }

                    // The ringtone service gets the item, the playlist folder and the sound type;
                    // its result arrives as a broadcast to SetRingtoneReceiver.
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    service.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(service);
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType)
    {
        // Maps the three RingtoneManager types to display names; any other type throws, and every
        // caller here passes one of the three.
        int descriptionId = R.string.notification_sound;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                descriptionId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                descriptionId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                descriptionId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return getString(descriptionId);
    }

    /* ==================== PLAYLIST ==================== */

    private void savePlaylist()
    {
        Intent savePlaylist = new Intent("com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.action.SAVE",
                null,
                this,
                Radio257325_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The playlist object is stored in the manager's static slot before the save action
        // starts; the intent itself carries only the file name.
        Radio257325_PlaylistManager.setLastPlaylist(playlist);
        startService(savePlaylist);
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadPlaylist = new Intent("com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.action.LOAD",
                null,
                Radio257325.this,
                Radio257325_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The maximum age decides whether a saved file is still acceptable; the result arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        loadPlaylist.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadPlaylist);
    }

    private void expandPlaylist()
    {
        Intent expandPlaylist = new Intent("com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio257325_PlaylistManager.class);
        // The template stored as the manager's last playlist carries path, modes and id; the
        // resource ids in the intent supply the tracks, and SAVE_AFTER_EXPANDING writes the file
        // when expansion ends.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio257325/radio_playlist_964542_661033_257325";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio257325_PlaylistManager.setLastPlaylist(builder.build());
        expandPlaylist.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257325_track_files);
        expandPlaylist.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257325_track_titles);
        expandPlaylist.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257325_track_descriptions);
        expandPlaylist.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257325_track_types);
        expandPlaylist.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandPlaylist.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylist);

        // Starts the refresh spinner, or records that it should start; the EXPANDED broadcast or
        // an ERROR_EXPANDING status stops it.
        updateRefreshMenu();
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's
     * current track selected when both playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // A service playlist that matches the old local one needs no index search. One
                // that neither matches the old playlist nor is the same as the new one belongs to
                // something else, so the method returns without handing over.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is unset or no longer points at its current item, the
                    // item is searched in the new playlist by equality and then by URI. Example:
                    // the current item found at position 6 makes 6 the new current index.
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            servicePlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1)
                            {
                                servicePlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex))
                    {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The new playlist takes the service's playback state so the list shows playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /* ==================== TIME AND PROGRESS ==================== */

    private void setTimeText(String text)
    {
        // The time view is looked up lazily and kept; onStop does not clear it.
        if (timeView == null)
        {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(text);
        }
    }

    private void stopRefreshSpinner()
    {
        // Collapsing the action view ends the spinner; refreshSpinning is cleared so a recreated
        // menu does not restart it.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void updateRefreshMenu()
    {
        // Example: with no menu yet, refreshItem is null, so refreshSpinning becomes true and
        // onCreateOptionsMenu expands the item later; with the item present it expands now and the
        // flag is false.
        boolean start = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }
        refreshSpinning = start;
    }

    private void updatePlaybackUi()
    {
        // Nothing is updated unless the service is playing this playlist.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is rewritten only when titleView was cleared, such as after playTrack
                // or onStop, because setTitleText looks it up again and so marks it as current.
                if (titleView == null)
                {
                    String message = audioService.getNowPlayingText();
                    setTitleText(message);
                }
                int seekPosition = audioService.getPosition();
                // A position of -1 means unknown and is shown as 0:00.
                String time = (seekPosition != -1) ?
                        TimeFormatter.format(seekPosition) : "0:00";
                setTimeText(time);

                if (audioService.isPlaying() == true &&
                        timeView != null)
                {
                    // While playing, the progress updater is scheduled one second later and then
                    // reschedules itself.
                    timeView.postDelayed(progressUpdater, 1000);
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
     * Updates the seek bar, when one has been found, and the time text, then reposts itself every
     * 1000 ms while the service is playing, so it stops by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int duration = audioService.getPosition();
                    if (duration != -1)
                    {
                        progressBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        // An unknown position of -1 is passed to the seek bar as is, while the
                        // text shows 0:00.
                        progressBar.setProgress(duration);
                        setTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing == true)
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int duration = audioService.getPosition();
                    if (duration != -1)
                    {
                        setTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing == true)
                    {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setTitleText(String text)
    {
        // The text is kept in statusText so it survives recreation and can be compared with the
        // no-track string.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored; NO_ID (-1) when no row is fully visible
            // becomes 0, and refreshList scrolls back to this position.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == View.NO_ID)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences stateStore = getPreferences(Activity.MODE_PRIVATE);
            if (stateStore != null)
            {
                SharedPreferences.Editor editor = stateStore.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null)
                    {
                        // The playlist's state name and current index are written alongside it
                        // under "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateControls(boolean enabled)
    {
        // Pause is shown only while playing this playlist; any other case shows play.
        boolean playing = (enabled && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

        /* ==================== RESULT RECEIVERS ==================== */

    /**
     * Handles feedback from background to update UI safely
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Actions are compared with equals on the action string, so a null action matches none
            // of the branches.
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service may take the new playlist is decided before the field is
                // replaced: true when the service has no playlist or the same one as the old local
                // playlist.
                boolean uriAccessible = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Radio257325_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null)
                {
                    // The loaded playlist replaces the local one with repeat forced off and the
                    // saved shuffle mode, then is synced to the service, shown, and saved back to
                    // the file.
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (uriAccessible)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // Resumes the blink if the service is paused on the newly adopted playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or expired file falls back to expanding the playlist from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a load, without the save, because expandPlaylist asked the
                // manager to save after expanding; the spinner stops even when no playlist came
                // back.
                boolean uriAccessible = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Radio257325_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (uriAccessible)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev661033.app964542.Radio257325.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // an expansion error changes the UI by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts from the service are ignored unless it is playing this playlist, so
            // another playlist's playback does not change this screen.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);

                // The state name is converted with valueOf, which throws on a null or unknown
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(message);
                switch(state)
                {
                    case Preparing:
                        // Preparing shows the new title, switches to the pause button, stops the
                        // blink and resets the progress to zero.
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updateControls(true);
                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped looks up the seek bar if needed, resets time and progress, shows
                        // the play button and clears the title unless it already shows the
                        // no-track text.
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                        }
                        break;

                    // Paused shows the play button and starts the blink.
                    case Paused:
                        updateControls(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // Playing refreshes the title and time, which also schedules the progress
                    // updater, and stops the blink.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinker != null)
                        {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                }
                // The list is redrawn after every state change so row indicators match the new
                // state.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // The seek position extra defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. While stopped, a non-empty text
                // clears the title unless it already shows no-track, matching the Stopped handling
                // above.
                if (message == null || message.length() == 0)
                {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    message = "";
                }
                setTitleText(message);
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action))
            {
                // a state change always follows
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
            {
                // A null error message leaves the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    };

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Both ringtone service actions are accepted and produce no UI change.
            if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    };

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * current track, off the UI thread. The activity field must be assigned before execute,
     * because doInBackground reads every reference through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio257325 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dataSetChanged = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null)
                {
                    // current tells whether the service is playing this playlist; when it is not,
                    // an empty item is compared so no row counts as the active one.
                    boolean current = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass so the loop ends soon after onStop
                    // cancels the task.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem selectedItem = activity.playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            String uri = selectedItem.uri;
                            boolean sameAudioItem = selectedItem.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                // Entries already flagged persistent lose the flag when caching is
                                // disabled or their file is missing; downloaded entries are
                                // flagged persistent when the file exists, and reset to NONE
                                // otherwise.
                                if (item.cached)
                                {
                                    // flagged as persistent, so drop the flag if the file is gone
                                    boolean keep = false;
                                    if (cacheEnabled)
                                    {
                                        if (activity.cacheService != null &&
                                                item.fileName != null &&
                                                item.fileName.length() > 0)
                                        {
                                            File path = new File(activity.cacheService.getCachePath(item.fileName));
                                            if (path.exists())
                                            {
                                                keep = true;
                                            }
                                        }
                                    }

                                    if (keep == false)
                                    {
                                        activity.cacheService.setFlag(uri, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState status = item.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean keep = false;
                                        if (cacheEnabled)
                                        {
                                            if (activity.cacheService != null &&
                                                    item.fileName != null &&
                                                    item.fileName.length() > 0)
                                            {
                                                File path = new File(activity.cacheService.getCachePath(item.fileName));
                                                if (path.exists())
                                                {
                                                    keep = true;
                                                }
                                            }
                                        }

                                        if (keep)
                                        {
                                            activity.cacheService.setFlag(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dataSetChanged = true;
                                    }
                                }
                                // This is the state read at the start of the item, before the
                                // updates above, so an entry just reset to NONE is still judged by
                                // its earlier state here.
                                CacheItem.CacheState status = item.state;
                                // With auto-download on, QUEUED entries are downloaded when
                                // allowed; entries marked playing or streaming that are not the
                                // service's current track are marked STOPPED.
                                if (autoDownload &&
                                        status == CacheItem.CacheState.QUEUED)
                                {
                                    boolean queueDownload = selectedItem.isDownloadable() &&
                                            !selectedItem.type.isLiveStream();
                                    if (queueDownload)
                                    {
                                        activity.cacheService.download(selectedItem.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!current || !sameAudioItem)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused.
                            if (current && sameAudioItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataSetChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem selectedItem = activity.playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            String uri = selectedItem.uri;
                            if (activity.cacheService.isDownloaded(uri))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.cached)
                                {
                                    // flagged as persistent, so drop the flag if the file is gone
                                    boolean keep = false;
                                    if (cacheEnabled)
                                    {
                                        if (activity.cacheService != null &&
                                                item.fileName != null &&
                                                item.fileName.length() > 0)
                                        {
                                            File path = new File(activity.cacheService.getCachePath(item.fileName));
                                            if (path.exists())
                                            {
                                                keep = true;
                                            }
                                        }
                                    }

                                    if (keep == false)
                                    {
                                        activity.cacheService.setFlag(uri, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState status = item.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean keep = false;
                                        if (cacheEnabled)
                                        {
                                            if (activity.cacheService != null &&
                                                    item.fileName != null &&
                                                    item.fileName.length() > 0)
                                            {
                                                File path = new File(activity.cacheService.getCachePath(item.fileName));
                                                if (path.exists())
                                                {
                                                    keep = true;
                                                }
                                            }
                                        }

                                        if (keep)
                                        {
                                            activity.cacheService.setFlag(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dataSetChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed as a Boolean because the raw AsyncTask passes Object results to
            // onPostExecute.
            return new Boolean(dataSetChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dataSetChanged = (Boolean)result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled())
            {
                if (dataSetChanged && activity.listView != null)
                {
                    RecyclerView.Adapter adapter = activity.listView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

        /* ==================== ==================== */

    private void refreshList()
    {
        // Called once the playlist is known; it creates the adapter on first use, otherwise points
        // the existing adapter at the current playlist.
        if (listView == null)
        {
            return;
        }

        RecyclerView.Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
        {
            listAdapter = new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_radio257325);
            listView.setAdapter(listAdapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row stored by savePlaybackState, or the top when nothing was stored.
        SharedPreferences stateStore = getPreferences(Activity.MODE_PRIVATE);
        if (stateStore != null)
        {
            int listIndex = stateStore.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending auto-play uses the same rule as onServiceConnected: only when the service is
        // stopped or paused on another playlist, with an explicit track taking precedence over
        // track 0.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean uriAccessible = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !uriAccessible))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!autoPlayOnStart)
            {
                // With no auto-play pending there is nothing left to do.
                return;
            }
            else
            {
                boolean uriAccessible = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !uriAccessible))
                {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private boolean hasPhoneService()
    {
        // A missing telephony service is treated as having a phone; only PHONE_TYPE_NONE reports
        // no phone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Example: "Radio" lowercased plus the suffix gives "radio_event".
     */
    private static String getEventName()
    {
        String name = "Radio";
	    return name.toLowerCase() + "_event";
    }

    /**
     * False for a null URI and for the URI of the last failed lookup, so such requests skip the
     * network in onPrepareDialog.
     */
    private boolean isNewUrl(String uri)
    {
        return uri != null && !uri.equals(lastFailedUrl);
    }
}
