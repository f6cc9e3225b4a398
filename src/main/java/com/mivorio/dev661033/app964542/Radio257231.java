/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause and stop buttons, a time label and context-menu actions per track. onCreate either
 * builds the playlist at once from resource arrays or asks Radio257231_PlaylistManager to load or
 * expand it. In that second case the result arrives as a local broadcast that
 * PlaylistManagerReceiver turns into a new playlist, hands to the service and shows in the
 * adapter. onStart binds the service and registers three receivers, and onStop undoes both and
 * saves an expandable playlist; AudioServiceReceiver mirrors playback state into the title, time,
 * buttons and a blinking time label. Context items fetch track or station info through dialog 3
 * (progress while a metadata task runs) and dialog 2 (the result), set a track as a system sound
 * after permission checks, share, or drive the download cache.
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

public class Radio257231 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean checkThemes = true;
    /**
     * One checker shared by every instance of the activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker PARENT_LOOKUP = new MivorioActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady only when it gets a colour other than -1, and then painted as
     * the background of the transport controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", and the Stopped handlers compare it with R.string.no_track to decide
     * whether an error message must be cleared.
     */
    private String statusText;
    /**
     * Filled from the binder in audioConnection and cleared only in onDestroy, so it can outlive
     * an unbind done in onStop. Binding is asynchronous, so almost every playback path checks it
     * for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection. When it is null, the download and delete actions fall back to
     * starting AudioCacheService with an explicit intent instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation task; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and refilled by onPrepareDialog each
     * time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in dialog 2. It is saved in onSaveInstanceState while the
     * dialog shows, reset to 0 by showTrackInfo and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the text of dialog 2. A null or empty value hides that row's heading,
     * divider and text in onPrepareDialog, and all six survive recreation through the saved-state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null only between choosing the context item and
     * showTrackInfo, or until dialog 3 is cancelled or fails. It is saved as a Parcelable, and
     * onCreate treats its presence like an open info dialog.
     */
    AudioItem pendingInfoItem;
    /**
     * Task started for the info fetch. Cancelling dialog 3 and onDestroy both cancel it;
     * showTrackInfo clears the reference when a result comes in.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri compared by isNewBadHtml; when it equals a stream's uri, the info fetch is skipped and
     * empty station info is shown. Declared volatile and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays make the playlist expandable. It selects the load and expand
     * path through the playlist manager, and onStop and onRestart save or reload only when it is
     * set.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. The first playback
     * attempt, in onServiceConnected or refreshPlaylistAdapter, consumes it, so a reconnect does
     * not restart play.
     */
    private boolean startPlayback;
    /**
     * Set while the platform retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, captured in onCreateOptionsMenu only when needRefresh is set; it stays
     * null otherwise, and the refresh helpers then only record the request.
     */
    private MenuItem refreshItem;
    /**
     * Records that updateRefreshItem ran before the menu existed, so onCreateOptionsMenu can
     * expand the item once it is created; it also survives recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The list the activity shows. onServiceConnected can replace it with the service's equal
     * instance, and PlaylistManagerReceiver replaces it with a loaded or expanded playlist.
     */
    private Playlist playlist;
    private CacheLoader cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * This is -1 until onCreate sets the string resource of the app's name.
     */
    int appNameRes = -1;
    /**
     * Group code (1 ringtone, 2 notification, 3 alarm) of a sound request waiting for a
     * permission, or -1 when none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track waiting to be set as a sound; it is reset to -1
     * together with pendingRequestCode.
     */
    private int pendingTrackType = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace its text rather than queue
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Starting value kept when applyThemeColors finds no toolbar theme attribute; otherwise it is
     * replaced before any view is tinted.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, and serviceStarting stops onStart from
     * binding again while a bind is still pending; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate both adding the context-menu entries and acting on them, so a disabled
     * entry is ignored even if its group id arrives.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Next visibility the blinker applies to the time label; each blinker tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Main-thread handler used to post dialog changes out of onPrepareDialog and out of metadata
     * task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * creation; -1 means no explicit track.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service binding and reconciles the service's playlist with this
     * activity's before any autoplay starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef.get(), which may yield null, so
            // later steps check audioService again.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)(binder.serviceRef.get());
            serviceBound = true;
            // Runs before the playlist reconciliation, so the UI reflects whatever the service was
            // already playing.
            refreshPlaybackUi();
            // A service paused on this playlist makes the time label blink, just as a Paused
            // broadcast would.
            if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinker != null)
                {
                    blinker.start();
                }
            }
            if(playlist != null && audioService != null)
            {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A non-empty service playlist equal to ours by isSameAs is adopted as our own
                // instance, so the list and the service share one current index and state. A
                // different non-empty playlist is left untouched, and only a null or empty service
                // playlist is replaced with ours.
                if(playerPlaylist != null && playerPlaylist.size() != 0)
                { // check playlists are compatible
                    if(playlist.isSameAs(playerPlaylist))
                    {
                        playlist = playerPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                }
                else
                { // initialize service with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack from the launching intent wins over the default start
                // at track 0. Both flags are cleared, so a later reconnect does not restart
                // playback. As in refreshPlaylistAdapter, it starts only when the service is
                // stopped, or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if(autoPlayTrack >= 0)
                {
                    if(canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                }
                else if(startPlayback)
                {
                    if(canAutoPlay)
                    {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding. Disconnection clears cacheHandle as well as the bound
     * flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The cache is switched to "audio_cache.dat" before this activity's own cache file is
            // prefetched; the two calls run in this order on every connection.
            cacheService.switchCache("audio_cache.dat");
            cacheService.prefetchCache("Radio257231_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each tick toggles the time label between visible and invisible. The Paused state starts it,
     * and Preparing, Playing and Stopped stop it and force the label back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Without a resolved time view the tick does nothing and blinkOn keeps its value.
            if(Radio257231.this.currentTimeView != null)
            {
                Radio257231.this.currentTimeView.setVisibility(Radio257231.this.blinkOn? View.VISIBLE : View.INVISIBLE);
                Radio257231.this.blinkOn = !Radio257231.this.blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service position once per second and reposts
     * itself only while the service reports isPlaying. After a pause or stop the ticking ends
     * until refreshPlaybackUi posts it again.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    // A position of -1 means the service has none; the label then shows "0:00"
                    // instead of a formatted time.
                    int m = audioService.getPosition();
                    if(m != -1)
                    {
                        seekBar.setProgress(m);
                        String time = TimeFormatter.format(m);
                        setCurrentTimeText(time);
                    }
                    else
                    {
                        seekBar.setProgress(m);
                        setCurrentTimeText("0:00");
                    }

                    // This repost is the only thing that keeps the ticker alive, so a single miss
                    // while not playing stops it for good.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else
                {
                    int m = audioService.getPosition();
                    if(m != -1)
                    {
                        String time = TimeFormatter.format(m);
                        setCurrentTimeText(time);
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Row tap handler from PlaylistAdapter; it plays the tapped row.
     */
    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if(position < 0)
        {
            return;
        }

        playTrack(position);
        // send an analytics event
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the playlist position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Invalid positions give an empty menu, so no action can be chosen for them.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the playlist returned an item for this position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; hasTelephony treats a missing
            // TelephonyManager as having it.
            if(ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio257231_activity_title);
    }

    /**
     * Checked against the shared PARENT_LOOKUP with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return PARENT_LOOKUP.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Wires the controls, restores saved dialog and menu state, reads launch extras and starts
     * obtaining the playlist; playback and adapter setup finish later, once the service connects
     * or the playlist manager replies.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three local receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257231_activity_title);

        // inflate transport controls
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if(controls != null)
        {
            // Replaces the stub with the radio transport controls; a stub that is absent just
            // skips this.
            controls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // one from the stub.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if(inflated == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and gets this activity as its click
        // listener.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when only item contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameRes stays at -1 until this point, and then the app name's string resource is used.
        if(appNameRes == -1)
        {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // Becomes true when dialog 2 was showing or an info fetch was pending before recreation;
        // it shortens the playlist load age below.
        boolean lastShowingTrackInfo = false;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastShowingTrackInfo = showingTrackInfo;
            // Every key read here must match the one written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingInfoItem != null)
            {
                lastShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts back the last status or error title before the service connects and sends new
            // text.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null)
        {
            // Read only when there is no saved state, so a rotation does not replay the launch's
            // autoplay request.
            autoPlayTrack = savedInstanceState == null? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is wanted only on a fresh start not opened from the playback notification.
        startPlayback = savedInstanceState == null && !fromNotification;

        // load the playlist from previous run
        if(!Radio257231_PlaylistManager.isLoading(this))
        {
            // Runs only when the playlist manager is not already loading. An expandable playlist
            // is requested from the manager with a 24 hour limit (86400000 ms), or 0 when track
            // info was showing or being fetched; the result arrives through
            // PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257231_track_types, R.array.Radio257231_track_files);
            if(playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !lastShowingTrackInfo? 86400000L : 0L);
            }
            else
            {
                // A fixed playlist is built synchronously from the title, file, description and
                // type arrays, with the stored shuffle order and repeat off, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257231/radio_playlist_964542_661033_257231";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio257231_track_files, R.array.Radio257231_track_titles, R.array.Radio257231_track_descriptions, R.array.Radio257231_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaybackOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }
        else
        { // already loading
            // A load is already running, and its broadcast will deliver the playlist. Only a fresh
            // start recomputes the flags, because saved state already restored them.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257231_track_types, R.array.Radio257231_track_files);
                needRefresh = playlistExpandable;
            }
            // Expands the refresh item, or records the request in progressPending if the menu does
            // not exist yet.
            if(Radio257231_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }

        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Keeps the rotation at -1 when no default display is available.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // apply the default theme colors
        applyThemeColors(-1);
    }

    /**
     * Tints the play, pause and stop icons and the title and time text. A primary of -1 means to
     * use the toolbar theme's primary colour; if that theme attribute is 0, primaryColor keeps its
     * previous value.
     */
    private void applyThemeColors(int primary)
    {
        // The same toolbar_theme attribute is read again below for the accent colour, which is
        // computed from primaryColor.
        if(primary == -1)
        { // reset to default value
            int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, toolbarTheme));
                primaryColor = primary;
            }
        }
        else
        {
            primaryColor = primary;
        }
        // accentColor starts as the primary colour and is stored; the views below are all tinted
        // with primaryColor.
        accentColor = primaryColor;

        int accentTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if(accentTheme != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, accentTheme), primaryColor);
        }

        // apply to the control buttons
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
        {
            // SRC_IN keeps each icon's shape from its alpha and replaces its colour with
            // primaryColor.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Callback with colours taken from the toolbar. A toolbarColor of -1 leaves the controls'
     * background alone, and passing a nonTransparentColor of -1 on to applyThemeColors falls back
     * to the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int nonTransparentColor)
    {
        if(toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // Recolours the controls even when only the non-transparent colour was supplied.
        applyThemeColors(nonTransparentColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Background pass that brings each track's cache flag and status in line with the files on
     * disk and the current playback. It returns whether anything changed, so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads this activity's fields from the worker
         * thread.
         */
        Radio257231 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Nothing is checked without both a playlist and a cache service, and the result is
            // then false.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();
                if(activity.audioService != null)
                {
                    // When the service plays another playlist the comparison track is
                    // AudioItem.empty(), so no item counts as the current track.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only tracks the cache service reports as downloaded get their flag and
                    // status reconciled in this branch.
                    AudioItem playingTrack = playingPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                        {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(playingTrack);
                        // A set cached flag is dropped when caching is disabled or the file is
                        // gone.
                        if(activity.cacheService.isDownloaded(fromUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            if(cacheItem.cached)
                            {
                                // Example: cached is true and the file was deleted, so the flag is
                                // cleared and changed becomes true.
                                if(!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry without the flag gets the flag when its file
                                // exists; otherwise its status falls back to NONE.
                                if(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setFlag(fromUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // This state comes from the CacheItem read before the updates above,
                            // so a change made in this pass is seen on the next run.
                            CacheItem.CacheState state = cacheItem.state;
                            // With downloads enabled, a queued track is downloaded now, but only
                            // if it is downloadable and not a live stream.
                            if(downloadEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.type.isLiveStream())
                                { // start a background download
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrentTrack))
                            { // status shown for a track that isn't currently playing
                                // A PLAYING or STREAMING status on a track that is not the current
                                // one is reset to STOPPED.
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's status is taken from the service: STREAMING or
                        // PLAYING while playing, PAUSED when paused, and left as is in any other
                        // state.
                        if(playingPlaylist && isCurrentTrack)
                        {
                            CacheItem.CacheState state;
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if(activity.audioService.isPaused())
                            {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                // Skips setting a status, so a stopped service leaves the current
                                // track's cache status untouched.
                                continue;
                            }
                            activity.cacheService.setStatus(fromUri, state);
                            changed = true;
                        }
                    }
                }
                else
                { // no audio service
                    // Without a service only the flag reconciliation runs; playback statuses are
                    // left as stored.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                        {
                            continue;
                        }

                        String fromUri = item.uri;
                        if(activity.cacheService.isDownloaded(fromUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            if(cacheItem.cached)
                            {
                                if(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.cacheService.setFlag(fromUri, false);
                            }
                            else
                            {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setFlag(fromUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Boxed so onPostExecute can read it back from the Object result.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean value = (Boolean)result;
            // A cancelled task or an unchanged cache leaves the list as drawn.
            if(!isCancelled() && value.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise the name is
     * resolved through the service's cache path and checked on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Dialog 3 is the progress shown while track info is fetched, and dialog 2 shows the result.
     * Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case 3:
            // return station info progress
            {
                // Indeterminate, because the metadata tasks report no progress.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling aborts the running task and clears pendingInfoItem. It acts only
                // while metadataTask is set, so a cancel after showTrackInfo has run does nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingInfoItem = null;
                            // removeDialog discards the dialog instance, so the next showDialog(3)
                            // builds a new one.
                            Radio257231.this.removeDialog(3);
                        }
                    }
                });
                return progress;
            }
        case 2:
            // return track info view
            {
                // Inflated without a parent because the AlertDialog takes it as its view.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                // OK and cancel both clear the flag, so a closed info dialog is
                                // not treated as open after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown. For dialog 3,
     * preparing is what starts the metadata fetch for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
        case 2:
            // Skipped when the dialog is not marked as showing or its view was never inflated.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(view != null)
                {
                    // A null or empty title falls back to the track_has_no_title text.
                    view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, station status and description each follow one pattern:
                // heading, divider and text are shown when the value is non-empty and set to GONE
                // otherwise.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(view != null)
                    {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(view != null)
                    {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(view != null)
                    {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(view != null)
                    {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(view != null)
                    {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when a description is shown.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog is laid out; ScrollView
                            // clamps a scroll position to content it has already measured.
                            scrollView.post(new Runnable()
                            {
                                @Override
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
                    if(headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            // With no pending item nothing is fetched, and the progress dialog is removed by the
            // post below.
            if(pendingInfoItem != null)
            {
                AudioItem item = pendingInfoItem;
                // Live streams read the station status over the network, while file tracks read
                // tags from an asset or a remote file.
                if(item.type.isLiveStream())
                { // stream track, read the station status
                    // Example: when lastBadHtml holds this stream's uri, no task starts and empty
                    // station info is shown at once.
                    if(isNewBadHtml(item.uri))
                    {
                        pendingInfoItem = item;
                        final AudioItem infoItem = item;
                        TrackInfoTaskListener listener = new TrackInfoTaskListener()
                        {
                            @Override
                            public void onTrackInfo(StreamInfo info)
                            {
                                showTrackInfo(infoItem, info);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    }
                    else
                    { // last attempt with this uri failed
                        // StreamInfo.empty() makes showTrackInfo use the track title and a blank
                        // status.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                { // file track
                    pendingInfoItem = item;
                    final AudioItem infoItem = item;
                    TrackInfoTaskListener listener = new TrackInfoTaskListener()
                    {
                        @Override
                        public void onTrackInfo(StreamInfo info)
                        {
                            showTrackInfo(infoItem, info);
                        }
                    };
                    // Both file branches report through the same listener into showTrackInfo for
                    // this item.
                    if(item.isAsset())
                    { // get info from asset
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try
                        {
                            String assetPath = item.uri;
                            // The playlist folder, when set and non-empty, prefixes the asset
                            // path; folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String audioFolder = playlist != null? playlist.folder : null;
                            if(audioFolder != null && !"".equals(audioFolder))
                            {
                                assetPath = audioFolder + "/" + assetPath;
                            }

                            // openFd can throw before the task runs, which the catch below
                            // handles.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch(IOException e)
                        {
                            // A failed open clears the fetch state and still shows the dialog,
                            // using the item's own title with null info.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingInfoItem = null;
                            if(handler != null)
                            {
                                // Posted rather than called directly, so the dialog change happens
                                // after onPrepareDialog returns.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    { // get info from remote file
                        // Remote files hand the uri to the task, which fetches in the background.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if(handler != null)
            {
                // Removing the dialog from inside its own prepare step is deferred to the handler
                // for the same reason.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Radio257231.this.removeDialog(3);
                    }
                });
            }
            break;
        }
    }

    /**
     * Called from task callbacks with the fetched info, or with empty or null info. The fetch
     * state is cleared at once, and the dialog work is posted to the main thread.
     */
    private void showTrackInfo(AudioItem item, StreamInfo info)
    {
        // Clearing these first means a later cancel of dialog 3 finds no task and changes nothing.
        metadataTask = null;
        pendingInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismisses the progress dialog before dialog 2 opens.
                    Radio257231.this.removeDialog(3);
                    if(info == null || info == StreamInfo.empty())
                    { // no station info, use the track title
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    { // set info from shoutcast
                        // Lines are joined with the platform line separator.
                        String eol = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0)
                        {
                            // Example: item title "Jazz FM" with song "Blue" becomes "Jazz FM", a
                            // blank line, then "Blue"; an empty song title leaves just "Jazz FM".
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 selects the offline text, and any other value the online
                        // text; listener counts and bitrate follow on separate lines.
                        int statusId = info.status == 0? R.string.metadata_status_offline : R.string.metadata_status_online;
                        trackInfoShoutcast = getString(statusId) + eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol + getString(R.string.metadata_max_listeners, info.maxListeners) + eol + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked so their rows hide, and only the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first, because onPrepareDialog fills the view only
                    // while it is true.
                    Radio257231.this.showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. A null uri gives false, so such
     * a stream shows empty info without a fetch.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds the options menu and decides whether the share and refresh items exist at all.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is on, the share item is always shown as an action with the share icon;
        // when it is off, the item is removed.
        if(shareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set, and an expansion requested before
        // the menu existed is replayed here.
        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending)
            {
                updateRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true here; all others fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The shuffle cases leave handled false, so after changing the order the item is still
        // passed to the base class.
        case R.id.shuffle_mode_on:
            setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_all:
            // Repeat items count as handled only when a playlist exists.
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if(audioService != null)
            {
                // Stop goes through an explicit service intent with the service's stop action; the
                // item is handled even without a service.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved before the refresh replaces the playlist.
            saveListPosition();
            expandPlaylist();
            // send an analytics event
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
        {
            String sharedText = "";
            // A service with a track supplies its now-playing text, unless it is empty or the
            // no_track text, plus the track's uri when shareable. Example: "Blue" plus a shareable
            // uri gives the listening_to text for "Blue", a space, then the uri.
            if(audioService != null && audioService.hasTrack())
            {
                String trackName = audioService.getNowPlayingText();
                if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                {
                    sharedText = getString(R.string.listening_to, trackName);
                }

                AudioItem track = audioService.getCurrentItem();
                if(track != null && track.hasShareableUri())
                {
                    String url = track.uri;
                    if(sharedText.length() > 0)
                    {
                        sharedText += " ";
                    }
                    sharedText += url;
                }
            }
            else if(playlist != null)
            { // not playing, use the playlist
                // Without a playing service, the playlist's current item is described by
                // buildNowPlayingText; an index of -1 leaves the text empty.
                int trackIndex = playlist.getCurrentIndex();
                if(trackIndex != -1)
                {
                    AudioItem track = playlist.getCurrentItem();
                    sharedText = buildNowPlayingText(track);
                }
            }
            // Empty text falls back to the listening_to text with the app name.
            if(sharedText.length() == 0)
            {
                // get station name, for default text
                sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            }
            // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
            startActivity(sendIntent);
            handled = true;
            break;
        }
        }

        if(!handled)
        { // not handled, pass to base class
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Binds the audio service, registers the local receivers and refreshes the playback UI; onStop
     * undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is reread each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding; the result arrives in
        // audioConnection.
        if(!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // The bind intent carries the START action and player type 3, the same type every
            // playback intent here sends.
            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop cleared it, so repeated starts
        // never register one twice.
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Only this receiver's actions on the local broadcast manager reach it, and only in
            // the default category.
            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // check playback state
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list position is stored on every pause, so refreshPlaylistAdapter can scroll back to it
     * later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Marks that the platform is keeping a non-configuration instance across this recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The metadata task is cancelled, and the info and service references are dropped before the
     * base class finishes destruction.
     */
    @Override
    protected void onDestroy()
    {
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The order is save, cancel, unbind, unregister; the cached views are cleared last, so they
     * are looked up again after the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved for the next run unless the manager is already saving
        // one.
        if(playlistExpandable)
        { // save this playlist for later
            if(!Radio257231_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceStarting is reset too, so the next onStart binds again.
        if(serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the title view makes refreshPlaybackUi write the now-playing text the next time
        // it runs.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist before the service
     * starts, since the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.action.SAVE", null, this, Radio257231_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257231_playlist.json");
        // Must run before startService so the manager finds this playlist when it handles SAVE.
        Radio257231_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Stores the info dialog, fetch and menu state under the same keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The pending track is written only while a fetch is running; its absence restores as
        // null.
        if(pendingInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll is read from the live view only while dialog 2 shows; otherwise
        // the previous key value is not written at all.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * When an expandable playlist returns to the foreground, the manager's stored status decides
     * whether to re-expand or reload it.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        { // check that playlist is still saved and not too old
            // The ad refresh happens only on this expandable path.
            AdManager.refresh();
            // Statuses other than EXPANDED and SAVED trigger nothing here.
            PlaylistStatus status = Radio257231_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            { // refresh playlist
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                // A saved playlist is reloaded with the 24 hour (86400000 ms) age limit.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission; all results still reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The permission is read again rather than taken from resultCode, because that settings
        // screen reports no result.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            { // Permission granted!
                // Continues the sound request that was waiting, which now runs the storage
                // permission step.
                if(pendingRequestCode != -1 && pendingTrackType != -1)
                { // fulfill the pending operation
                    requestAndSetSound(pendingRequestCode, pendingTrackType);
                }
            }
            else
            { // operation denied
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm requests made by
     * requestAndSetSound with the menu group code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        // Only a granted first result sets the sound for the stored position; a denial just drops
        // the request.
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared after every result, including ones passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Click handler for the transport buttons, previous and next, and the shuffle and repeat
     * indicators.
     */
    @Override
    public void onClick(View v)
    {
        if(v == null)
        {
            return;
        }

        // Check for playback button clicks
        int id = v.getId();
        // Play always hands this playlist to the service first, so the play action applies to our
        // tracks.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The play index is the playlist's current index, or 0 when there is no playlist.
                int trackIndex = 0;
                if(playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev)
        {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the playlist's current index moves, and the list redraws to show it.
            if(isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            // A manual advance is tagged MANUAL, which the playlist receives as the reason.
            if(isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new state.
            if(getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing
            // playlist or mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode)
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
            default:
                break;
            }
        }
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu, and the group id picks
     * the action; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items with id -1 carry no position and are passed straight to the base class.
        int position = item.getItemId();
        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId())
        {
            // Info stores the item and shows dialog 3, whose onPrepareDialog starts the fetch.
            case 6:
                if(playlist != null)
                {
                    AudioItem info = playlist.getItem(position);
                    if(info != null)
                    {
                        info.type.isLiveStream();
                        // The dialog reads the pending item, so it must be set before showDialog.
                        pendingInfoItem = info;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Setting a sound first needs the write-settings permission and then, inside
                // requestAndSetSound, the storage permission.
                if(ringtoneMenuEnabled)
                {
                    // Without write-settings access, the request is parked and resumed from
                    // onActivityResult.
                    if(canWriteSettings())
                    {
                        requestAndSetSound(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestAndSetSound(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestAndSetSound(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares one track's description. A missing playlist or item shows an error toast, and
            // no send intent is started.
            case 4:
                if(shareMenuEnabled)
                {
                    Intent sendIntent = null;
                    if(playlist != null)
                    {
                        AudioItem info = playlist.getItem(position);
                        if(info != null)
                        {
                            String sharedText = buildNowPlayingText(info);
                            // An empty description falls back to the listening_to text with the
                            // app name.
                            if(sharedText.length() == 0)
                            {
                                // get station name, for default text
                                sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads a downloadable non-live track and plays it when the download ends, through
            // a PendingIntent that starts AudioService.
            case 11:
                {
                    String eventType = null;
                    if(playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if(track != null)
                        {
                            // Live streams and non-downloadable tracks are skipped, so eventType
                            // stays null and nothing is reported.
                            if(track.isDownloadable() && !track.type.isLiveStream())
                            { // start service to download and play the cached track
                                // Separate request codes from IdGenerator keep the play and load
                                // PendingIntents distinct, since pending intents that differ only
                                // in extras are otherwise matched as one.
                                int notificationId = IdGenerator.next();
                                Playlist playerPlaylist = playlist;
                                String title = track.title;
                                Intent result = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                                result.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                                result.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                                if(playerPlaylist != null)
                                {
                                    result.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", playerPlaylist.id);
                                }
                                result.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257231_PlaylistManager.getActionPrefix());
                                if(title != null && !title.isEmpty())
                                {
                                    result.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                                }
                                // The load intent lets the service reload the saved playlist file
                                // on its own.
                                Intent loadIntent = Radio257231_PlaylistManager.createLoadIntent(this, "Radio257231_playlist.json");
                                // It is wrapped as a service PendingIntent and travels as an extra
                                // inside the play intent.
                                result.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // This play intent is what the cache runs when the download
                                // completes.
                                PendingIntent playIntent = PendingIntent.getService(this, notificationId, result, 0);
                                if(playIntent != null)
                                {
                                    eventType = "download";
                                    if(cacheService != null)
                                    {
                                        // With a bound cache service the download is queued
                                        // directly, carrying the play intent.
                                        cacheService.enqueueDownload(track.uri, false, true, playIntent);
                                    }
                                    else
                                    { // can't enqueue, start the service with the play intent
                                        // Without it, AudioCacheService is started with the same
                                        // uri, autoplay on and the play intent.
                                        result = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        result.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", track.uri);
                                        result.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                        result.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(result);
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    // Failing to create the play intent ends the case early, so no
                                    // event is reported.
                                    break;
                                }
                            }
                        }
                    }
                    if(eventType != null)
                    {
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
            // Download only: the same downloadable, non-live rule applies, with autoplay off on
            // the fallback intent.
            case 12:
                {
                    if(playlist != null)
                    {
                        AudioItem info = playlist.getItem(position);
                        if(info != null && info.isDownloadable() && !info.type.isLiveStream())
                        {
                            if(cacheService != null)
                            {
                                cacheService.download(info.uri);
                            }
                            else
                            {
                                Intent result = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                result.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", info.uri);
                                result.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                startService(result);
                            }
                        }
                    }
                    break;
                }
            // Cancelling needs a bound cache service; without one the item is ignored.
            case 13:
                {
                    if(playlist != null && cacheService != null)
                    { // cancel the download
                        AudioItem info = playlist.getItem(position);
                        if(info != null)
                        {
                            cacheService.cancelDownload(info.uri);
                        }
                    }
                    break;
                }
            // Both play groups play the chosen row just as a tap does.
            case 15:
            case 14:
                {
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
            // Pause and stop act only on the current track of the playlist the service is playing;
            // for any other row they do nothing.
            case 16:
                {
                    if(audioService != null && playlist != null)
                    {
                        // The service is told to stop autoplay before it receives the action
                        // intent.
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                    break;
                }
            case 17:
                {
                    if(audioService != null && playlist != null)
                    {
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                    break;
                }
            // Resets the playback position to 0. For the current track of the playing playlist,
            // both the service and the cache progress are reset; for any other row, only the cache
            // progress.
            case 18:
                {
                    boolean audioPlayerUpdated = false;
                    boolean cacheItemUpdated = false;
                    if(audioService != null && playlist != null)
                    {
                        // Both branches sit inside the check that audioService is set, so without
                        // a service nothing is reset.
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            audioPlayerUpdated = true;
                            if(cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                cacheItemUpdated = true;
                            }
                        }
                        else if(cacheService != null)
                        {
                            // A non-current track only has its cache progress zeroed.
                            cacheService.setProgress(playlist.getUri(position), 0);
                            cacheItemUpdated = true;
                        }
                    }

                    // The list redraws only if something was actually reset.
                    if(audioPlayerUpdated || cacheItemUpdated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
            // Deletes the cached file for the row, through the bound service or through a DELETE
            // intent to AudioCacheService.
            case 19:
                {
                    if(playlist != null)
                    {
                        AudioItem info = playlist.getItem(position);
                        if(info != null)
                        {
                            if(cacheService != null)
                            {
                                cacheService.deleteCache(info.uri);
                            }
                            else
                            {
                                Intent result = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                result.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", info.uri);
                                startService(result);
                            }
                        }
                    }
                    break;
                }
            // Unknown groups let the base class handle the item.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * True when the phone type is anything but PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Private preferences holding PLAYLIST_MODE and REPEAT_MODE, shared by setPlaybackOrder,
     * setRepeatMode and getPlaybackOrder.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shows the current playlist, restores the saved scroll and, when the service is already
     * bound, consumes any pending autoplay; if it is not, onServiceConnected does that instead.
     */
    private void refreshPlaylistAdapter()
    {
        if(recyclerView == null)
        {
            return;
        }

        // The adapter is created on the first call and only given the new playlist after that.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257231));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if(playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // restore position in list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls to "listIndex" from saveListPosition, defaulting to the top.
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay uses the same rule as onServiceConnected: it starts only when the service is
        // stopped, or paused on a different playlist.
        if(playlist != null && audioService != null)
        {
            // An explicit launch track takes priority over starting at track 0.
            if(autoPlayTrack >= 0)
            { // get the track now that the list is loaded
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(startPlayback)
            { // play now
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing pending, so startPlayback is left as is.
                return;
            }
            startPlayback = false;
        }
    }

    /**
     * Persists the first fully visible row and the playlist's playback state and current index to
     * this activity's private preferences.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            // NO_POSITION, as with an empty list, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if(playlist != null)
                    {
                        // Stored under "playerState" and "currentTrack"; refreshPlaylistAdapter
                        // reads back only "listIndex".
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Plays one row: it moves the playlist's current index, hands the playlist to the service and
     * sends a play intent with that index; nothing starts without both an adapter item and a
     * service.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
        {
            // The index moves even when nothing plays, so the list reflects the selection.
            playlist.setCurrentIndex(position);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
        {
            track = adapter.getItem(position);
        }
        if(track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi, or a later refresh, write
            // the new now-playing text.
            trackTitleView = null;
            // An unbound service is bound with the same play intent; a bound one just refreshes
            // the controls.
            if(!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True when the service's playlist is the same as ours by isSameAs, whether or not audio is
     * sounding.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is no older than maxAge
     * milliseconds; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.action.LOAD", null, this, Radio257231_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257231_playlist.json");
        // onCreate passes 86400000 ms (24 hours) or 0, and onRestart passes 86400000 ms.
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. The
     * result arrives as PLAYLIST_EXPANDED, or as ERROR with an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257231_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257231/radio_playlist_964542_661033_257231";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The template playlist reaches the manager through the static current-playlist slot, not
        // through the intent.
        Radio257231_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257231_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257231_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257231_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257231_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257231_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh item's action view until the expanded or error broadcast collapses it.
        updateRefreshItem();
    }

    /**
     * Applies a shuffle order to our playlist and to the service's, persists it and optionally
     * shows msg; the menu passes null, so only the indicator shows a toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String msg)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = order;
        }

        // The service's playlist is updated separately because it may be a different instance from
        // ours.
        Playlist svcPlaylist = null;
        if(audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }
        if(svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = order;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Stored by enum name; getPlaybackOrder reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Same pattern for repeat mode: service, playlist, then preference and optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Resolves the shuffle order: the stored preference wins, then our playlist's mode, then the
     * service's, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        // Null preferences behave like no stored mode.
        String mode = prefs != null? prefs.getString("PLAYLIST_MODE", null) : null;
        if(mode != null)
        {
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        // When a playlist exists its mode is returned directly, even if that mode is null.
        if(result == null)
        {
            if(playlist != null)
            {
                return playlist.shuffleMode;
            }
            if(audioService != null)
            {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if(msg != null && msg.length() > 0)
        {
            // The shared Toast is created once with empty text and then reused for every message.
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets the sound for a row once storage write permission is held, asking for it first if
     * needed; requestCode 1, 2 or 3 maps to the ringtone, notification or alarm type.
     */
    private void requestAndSetSound(int requestCode, int position)
    {
        // Stored first, so both onRequestPermissionsResult and onActivityResult can continue the
        // request.
        pendingRequestCode = requestCode;
        pendingTrackType = position;

        // Permission is needed before the track is copied and set as the sound.
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionStatus != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The explanation dialog requests the permission on OK; Cancel, the back key or
                // any other button drops the request.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission and the result callback will continue
                            ActivityCompat.requestPermissions(Radio257231.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Reset the pending task
                            pendingRequestCode = -1;
                            pendingTrackType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    { // Reset the pending task
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        { // permission already granted, go ahead and save sound
            // Already granted: the code maps straight to a RingtoneManager type, and any other
            // code does nothing.
            switch(requestCode)
            {
            case 1:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            // The request is complete, so the pending state is cleared.
            pendingRequestCode = -1;
            pendingTrackType = -1;
        }
    }

    /**
     * Looks up the time view on first use and caches it; without the view, the text is dropped.
     */
    private void setCurrentTimeText(String str)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(str);
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found.
     */
    private void setTrackTitle(String title)
    {
        // statusText is what onSaveInstanceState stores and what the Stopped handlers compare.
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Syncs the title, time, ticker and buttons with the service, but only while the service plays
     * this playlist.
     */
    private void refreshPlaybackUi()
    {
        // With no service or another playlist, the controls are left unchanged.
        if(audioService != null && isPlaylistPlaying())
        {
            if(audioService.hasTrack())
            {
                // The title is written only when the view is not cached, so after onStop or
                // playTrack clear it, the next call writes the now-playing text.
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int m = audioService.getPosition();
                String timeText = "0:00";
                if(m != -1)
                {
                    timeText = TimeFormatter.format(m);
                }
                setCurrentTimeText(timeText);

                // Posts the ticker only while playing; each call posts one more tick.
                if(audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows Pause in place of Play only when playing and the service's playlist is ours; in every
     * other case Play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A broadcast saying playing still shows Play if the service has moved to another
        // playlist.
        if(isPlaying && isPlaylistPlaying())
        { // Hide Play, show Pause
            if(playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if(playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
            if(pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if(pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        { // Show Play, hide Pause
            if(playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if(playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            if(pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if(pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the listening_to text for a track: title plus artist, album and year in brackets,
     * then the uri when shareable.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        String nowPlaying = "";
        if(track != null)
        {
            String name = track.title;
            // A track without a title is described by its uri alone, and an empty uri leaves the
            // text empty.
            if(name == null || name.length() <= 0)
            {
                String location = track.uri;
                if(location != null && location.length() > 0)
                {
                    nowPlaying = track.uri;
                }
            }
            else
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlaying = name;
                // Example: title "Blue", artist "Ana" and year "1999" gives "Blue (Ana, 1999)";
                // album alone gives "Blue (LP)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";
                    if(hasArtist)
                    {
                        nowPlaying += artist;
                        if(hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                        if(hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        nowPlaying += album;
                        if(hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // A shareable uri is appended after a space.
                if(track.hasShareableUri())
                { // append url
                    if(nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += track.uri;
                }
            }
        }
        // The text is always wrapped in listening_to, so even an empty description comes back
        // wrapped.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Checks storage, the track and telephony, then has SetRingtoneService set the track as the
     * given sound type; each failure shows a toast and returns.
     */
    private void setTrackAsSound(int index, int type)
    {
        // Only a "mounted" external storage state continues; read-only or missing storage shows
        // the final toast.
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem track = null;
                if(playlist.isValidIndex(index))
                {
                    track = playlist.getItem(index);
                }
                if(track != null)
                {
                    // Live streams cannot be set as a sound.
                    if(track.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony; notification and alarm sounds do not.
                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // the service copies the track into the audio folder and sets it as the requested sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service gets the item, the playlist folder and the RingtoneManager type;
                    // its result comes back as the RINGTONE_SET or ERROR broadcast.
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // storage offline or read-only
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts.
     */
    private String soundTypeLabel(int type)
    {
        int resourceId = 0;
        switch(type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        // Any other type throws; the callers here pass only the three types above.
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Gives the lowercase category name with "_event" appended, which is "radio_event".
     */
    private static String analyticsEventName()
    {
        // all audio items fire the same event
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Loads the content ad into its layout again after the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Below API 23 there is no runtime check, so the method returns true.
     */
    private boolean canWriteSettings()
    {
        boolean granted = true;
        // From API 23 on, the system setting decides.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Stores the pending sound request and asks the user to grant write-settings access; OK opens
     * the system screen, anything else drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackType = position;

        // One listener serves both buttons, and which tells them apart.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // open the system settings, the activity result will continue
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // Points the settings screen at this app's package, so it opens this app's
                    // toggle.
                    intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                    // Request code 50 is what onActivityResult checks to resume the request.
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Reset the pending operation
                    pendingRequestCode = -1;
                    pendingTrackType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            { // Reset the pending operation
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        });
    }

    /**
     * Builds an OK and Cancel dialog; both buttons share the click listener, and cancelling with
     * back runs cancelListener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The AlertDialog comes from the support library, like the info dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    // hands the new playlist to the audio service, keeping the service's current track position
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens; without a service playlist the new
        // one is handed over as is.
        if(audioService != null && newPlaylist != null)
        {
            // Carries the service's current track and state into the new playlist, so replacing it
            // does not lose the place.
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // Initialization runs before matches is called.
                Playlist.ensureInitialized();
                // Callers assign the new playlist to the playlist field first, so this compares
                // the service's playlist with the new one.
                if(!servicePlaylist.matches(playlist))
                {
                    // When it neither matches nor counts as the same playlist, the service keeps
                    // its own and nothing is handed over.
                    if(!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service playlist's index is kept if it still points at the item the
                    // service is playing.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the service's item is looked up in the new playlist, first as an
                    // item and then by uri. Example: the index is -1 and the playing item sits at
                    // position 5 of the new list, so 5 is used.
                    if(currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    { // update player track index
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if(serviceTrack != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(serviceTrack);
                            if(currentTrackIndex == -1)
                            {
                                currentTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index not found, -1, leaves the new playlist's current index unchanged.
                    if(newPlaylist.isValidIndex(currentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new playlist takes the service's playback state whenever the service had a
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // Player type 3 is set together with the playlist, as everywhere else here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Expands the refresh item's action view, or records the request in progressPending when the
     * item does not exist yet.
     */
    private void updateRefreshItem()
    {
        // onCreateOptionsMenu replays a recorded request once the item is created.
        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            // Stays set until the menu exists, and survives recreation through the saved-state
            // bundle.
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears any recorded request.
     */
    private void hideRefreshItem()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart; the action is
     * compared, but no state of the activity changes for either one.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces ours, a
     * missing one triggers an expansion, and errors may collapse the refresh item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // PLAYLIST_SAVED falls through every branch and changes nothing.
            String action = intent.getAction();
            if("com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            { // set the adapter to use the loaded playlist
                // Computed before the playlist is replaced, so it compares with the old one; a
                // service with no playlist counts as playing it.
                boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode resets to OFF, and the shuffle order comes from preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Radio257231_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    // The loaded playlist takes the field before applyPlaylistToService, which
                    // compares against this field.
                    playlist = loadedPlaylist;
                    // restore options since they aren't persisted
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    // The service is reconciled first, then the list is shown and autoplay
                    // consumed, then the playlist is saved again.
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // If the service was on the old playlist, it is pointed at the new one even
                    // when applyPlaylistToService returned early.
                    if(isPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Blinks the time label when the service is paused on this playlist, as
                    // onServiceConnected does.
                    if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist of acceptable age, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if("com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as for a load, except the playlist is not saved here because
                // the expand request already asked the manager to save.
                boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist expandedPlaylist = Radio257231_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    // restore options since they aren't persisted
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    // applyPlaylistToService runs after the field is replaced, so its matches
                    // check sees the expanded playlist.
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    // A service that was on the old playlist is moved to the expanded one.
                    if(isPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh item collapses whether or not a playlist came back.
                hideRefreshItem();
            }
            else if(!"com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app964542.Radio257231.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; a missing extra is ignored.
                String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf throws for a name that is not a constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    // Only a failed expansion collapses the refresh item; load and save errors
                    // change nothing.
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped before the action is even checked.
            if(!isPlaylistPlaying())
            {
                return;
            }

            // State changes update the buttons, blinking and time, then redraw the list so the
            // rows show the new state.
            if("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState constant name.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
                switch(audioState)
                {
                // Preparing shows Pause, stops the blinking and zeroes the progress while the
                // track loads.
                case Preparing:
                    if(audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if(Radio257231.this.blinker != null && currentTimeView != null)
                    {
                        Radio257231.this.blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if(seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Playing refreshes the title and time, restarts the ticker and stops the
                // blinking.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if(Radio257231.this.blinker != null && currentTimeView != null)
                    {
                        Radio257231.this.blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused shows Play and starts blinking the time label.
                case Paused:
                    updatePlayPauseButtons(false);
                    if(Radio257231.this.blinker != null)
                    {
                        Radio257231.this.blinker.start();
                    }
                    break;
                // Stopped zeroes the seek bar, looking it up if needed, shows Play and makes the
                // time visible again.
                case Stopped:
                    if(seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if(seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if(Radio257231.this.blinker != null && currentTimeView != null)
                    {
                        Radio257231.this.blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // Example: statusText holds an error message that is not the no_track text, so
                    // the title is cleared to "".
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                    { // clear any error message
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // The list is redrawn after every state change, including unhandled states.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action))
            {
                // Moves the seek bar, when present, and the time label to SEEK_POSITION, which
                // defaults to 0.
                if(seekBar != null)
                {
                    // The same position feeds both the bar and the formatted time.
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            }
            else if("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            { // title could be track name or error message
                // The text may be a track name or an error message, and an empty one becomes the
                // no_track text.
                String title = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // When the service is stopped and the current title is not no_track, a non-empty
                // new title is replaced by "", clearing the stale message.
                if(title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                { // clear any error message when stopped
                    title = "";
                }

                setTrackTitle(title);
            }
            else if(!"com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line until a later state or text change replaces
                // them; a missing message changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if(msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }
}
