/*
 * An Android activity that lists a radio playlist in a RecyclerView and controls playback in a
 * bound AudioService by sending it start-service intents whose actions the service itself
 * supplies. The playlist is built directly from resource arrays when it is not expandable.
 * Otherwise Radio257282_PlaylistManager loads or expands it, and that service's local broadcasts
 * reach PlaylistManagerReceiver, which swaps in the result and passes it to the audio service.
 * AudioServiceReceiver turns playback broadcasts into title, time, seek-bar and play/pause
 * updates. The item context menu leads to track-info dialogs, sharing, cache downloads and setting
 * a ringtone, notification or alarm sound; that last path passes through the WRITE_SETTINGS and
 * WRITE_EXTERNAL_STORAGE permission steps, with pendingRequestCode and pendingRingtoneType
 * carrying the request between callbacks. onStart binds the service and registers the receivers,
 * and onStop undoes both, so the two calls must stay paired.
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
 * Receives clicks from its own control buttons, plus row clicks and context-menu requests from
 * PlaylistAdapter. The overrides below supply the titles, layout and toolbar flags the base
 * activity asks for.
 */
public class Radio257282
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Protected because CacheSyncTask reads it through its radio reference in order to redraw the
     * list after reconciling the cache.
     */
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent key.
     */
    private static MivorioActivity.ParentChecker activityResolver = new MivorioActivity.ParentChecker();
    /**
     * -1 means the app name resource has not been resolved yet; onCreate fills it in only in that case.
     */
    int appNameRes = -1;
    /**
     * The refresh entry of the options menu, kept only when needsRefresh was true as the menu was
     * built; while it is null, starting or stopping the spinner only updates refreshSpinning.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for while refreshItem did not exist yet, so
     * onCreateOptionsMenu starts it once the menu item is there; saved and restored across
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; onCreate sets it for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection audioConnection;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    /**
     * Cleared whenever the cache service disconnects.
     */
    private CacheLoader pendingLoad;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Whether the playlist comes from Radio257282_PlaylistManager (load or expand) rather than
     * being built in place; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start that did not come from a notification; onServiceConnected or
     * populateList starts track 0 with it, whichever first has both a playlist and a service, and
     * then clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, or -1 for none; it takes
     * priority over autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayTrack;
    /**
     * Which sound a pending request is for (1 ringtone, 2 notification, 3 alarm), or -1 when
     * nothing is pending; it survives the trip to the settings screen and the permission dialog.
     */
    private int pendingRequestCode;
    /**
     * Despite the name, this holds the playlist position of the chosen track, the second argument
     * given to requestWriteSettingsPermission and setSoundWithPermission, or -1 when nothing is
     * pending.
     */
    private int pendingRingtoneType;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode;
    /**
     * One toast reused by showToast, so quick repeated shuffle or repeat toggles replace the shown
     * text instead of queueing separate toasts.
     */
    private Toast toast;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared against the no_track
     * string when playback stops.
     */
    private String statusText;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyThemeColor
     * reassigns this and accentColor.
     */
    private int iconColor;
    private int accentColor;
    /**
     * Track-info dialog state: whether it is open, its inflated view, scroll offset and the texts
     * each section shows; onSaveInstanceState and onCreate carry all of it across recreation.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched for dialog 3; saved as a Parcelable so a recreated
     * activity still knows it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so onDestroy or a cancelled progress dialog can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value is shown without fetching stream metadata (see
     * isNewPage); volatile because it can be read off the main thread, and it is persisted across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * Each flag gates both its context-menu entry and the matching branch of
     * onContextItemSelected.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    /**
     * Sharing is offered from the item context menu and, through showShareAction, from the options
     * menu.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    private boolean timeVisible;
    /**
     * Set to true when the framework retains a non-configuration instance, and back to false on
     * the next onPause.
     */
    private boolean configChanging;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread; used to
     * move metadata results and toasts there.
     */
    private final Handler handler = new Handler();

    @Override
    public void onClick (View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // The play action comes from the service; the track index is the playlist's
                // current one, or 0 when there is no playlist.
                Intent playIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track;
            // otherwise only the local selection moves and the list redraws to show it.
            if (isPlaylistPlaying()) {
                Intent playIntent = new Intent (audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else {
                boolean signalChange = false;
                if (playlist != null) {
                    playlist.previous();
                    signalChange = true;
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                if (signalChange) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (id == R.id.next) {
            // Mirrors prev: the service advances if it holds this playlist, else the local
            // playlist advances with MANUAL as the reason.
            if (isPlaylistPlaying()) {
                Intent playIntent = new Intent (audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else {
                boolean signalChange = false;
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    signalChange = true;
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                if (signalChange) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL; only SEQUENTIAL switches
            // to SHUFFLE.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing playlist or a null
            // mode as OFF, so the first tap then gives ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    // Implements PlaylistAdapter.ItemClickListener:
    @Override
    public void onItemClick (int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Implements PlaylistAdapter.ContextMenuListener:
    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int position) {
        // Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id carries the row position; onContextItemSelected decodes both. An
        // invalid position gives an empty menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs isCellularNetwork, which checks that the device has a
        // phone radio.
        if (canSetRingtone && isCellularNetwork()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257282_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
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
    protected boolean isParentReachable() {
        // Asks the shared resolver whether the "material" parent can be reached from this
        // activity.
        return activityResolver.isReachable(this, "material");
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the MANAGE_WRITE_SETTINGS screen. That screen's result code
        // is not used; the permission is re-checked instead, and the pending sound request either
        // resumes or is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
        playbackMode = PlayerType.STREAM;
        toast = null;
        // Both colours are reassigned by applyThemeColor(-1) at the end of onCreate.
        iconColor = -536870913;
        accentColor = -536870913;
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service; get() may give null, which the
                // check below handles by skipping all setup.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                refreshPlaybackState();
                if (audioService != null) {
                    // A service that is paused on this playlist starts the blinking time display
                    // right away.
                    if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                    // An empty service receives this playlist without auto-play. A service already
                    // holding an equivalent playlist keeps its own instance, which the activity
                    // and adapter then share, so both see one current index and state. A service
                    // playing an unrelated playlist is left alone.
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        } else {
                            if (playlist.isSameAs(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }

                        // Auto-play runs only if the service is stopped, or is paused on another
                        // playlist; a track paused on this same playlist is never restarted.
                        // Example: "AutoPlayTrack"=2 in the intent with a stopped service gives
                        // playTrack(2), after which both requests are cleared.
                        boolean canAutoPlay = audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                        if (autoPlayTrack >= 0) {
                            if (canAutoPlay) {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayOnStart = false;
                        } else if (autoPlayOnStart) {
                            if (canAutoPlay) {
                                playTrack(0);
                            }
                            autoPlayOnStart = false;
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag changes; audioService keeps pointing at the old service object.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Points the cache service at "audio_cache.dat" and prefetches this activity's own
                // cache file.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.switchCache("audio_cache.dat");
                cacheService.prefetchCache("Radio257282_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                pendingLoad = null;
            }
        };

        // Process-local broadcasts; every receiver this activity registers goes through this
        // manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257282_activity_title);

        // The radio controls layout replaces the stub; if inflate returns nothing, the stub is
        // hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id declared in radio_controls
            // instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields are empty on first creation, so each button is looked up once and then sends
        // its clicks to onClick.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter the view's own size, so it can skip
        // re-measuring itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // True when the saved state still held an item awaiting track info; onCreate then reloads
        // the playlist with a zero maximum age.
        boolean newNotification = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                newNotification = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        autoPlayTrack = -1;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // The intent's track index is honoured only on a fresh start, so a rotation does not
            // restart playback; a launch from a notification never auto-plays.
            if (savedInstanceState == null) {
                autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack",-1);
            }
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent; the
        // expandable flag is recomputed only on a fresh start because it is otherwise restored,
        // and the spinner shows only for an expansion.
        if (Radio257282_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257282_track_types, R.array.Radio257282_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio257282_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257282_track_types, R.array.Radio257282_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, given to the manager as the maximum
                // age of the saved playlist; 0 is sent instead while a track-info dialog is open
                // or pending.
                long expirationTime = 86400000L;
                if (showingTrackInfo || newNotification) {
                    expirationTime = 0;
                }
                loadPlaylist(expirationTime);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays, using
                // the same asset folder string that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same asset path expandPlaylist gives its builder, so both ways of building
                // agree on where the tracks live.
                String playlistId = "Radio257282/radio_playlist_964542_661033_257282";
                expander.path = playlistId;
                Playlist.PlaylistExpander unexpanded = expander.withResources(this, R.array.Radio257282_track_files,
                        R.array.Radio257282_track_titles,
                        R.array.Radio257282_track_descriptions,
                        R.array.Radio257282_track_types);
                unexpanded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                unexpanded.shuffleMode = getPlaylistMode();
                unexpanded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id.
                unexpanded.id = getClass().getName();
                playlist = unexpanded.build();
                populateList();
            }
        }

        // Hardware volume buttons control the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColor to take its colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart () {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257282_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart () {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3, the same player-type
            // value used by every intent and assignment in this class.
            Intent startIntent = new Intent ("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection,Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The five action names must match what the audio service broadcasts;
            // AudioServiceReceiver compares against the same strings.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The five manager actions handled by PlaylistManagerReceiver; PLAYLIST_SAVED is
            // received but triggers no work.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257282.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio257282_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // Dropping the cached views makes setTrackTitle and the receiver look them up again; with
        // trackTitleView null, refreshPlaybackState also rewrites the title on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent controlIntent = null;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
            // metadata fetch for pendingTrackItem.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            // Setting a sound first needs WRITE_SETTINGS; without it the request is stored and the
            // user is sent to the settings screen. The position travels as the second argument.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                // Shares a text built from the item's title, details and shareable uri; a missing
                // item or playlist only shows an error toast.
                if (canShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = buildListeningText(item);
                            if (text.length() == 0) {
                                String name = AppInfo.getAppName(this, appNameRes);
                                text = getString(R.string.listening_to, name);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Downloads only items that can be downloaded and are not live streams; it calls the
            // cache service directly when bound, otherwise sends it a DOWNLOAD intent with
            // auto-play off.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                            i.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            }
            // Download-then-play: a PLAY intent for this track is wrapped in a PendingIntent that
            // the cache service can fire when the download finishes, together with a second
            // PendingIntent that reloads the playlist JSON.
            case 11: {
                if (playlist != null) {
                    boolean handled = false;
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code because Android reuses an
                        // existing PendingIntent with the same code and an equal intent without
                        // comparing extras, which could deliver stale track extras.
                        int requestId = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257282_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                        }
                        Intent start = Radio257282_PlaylistManager.newLoadIntent(this, "Radio257282_playlist.json");
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), start, 0);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent i = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                                i.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(i);
                            }
                            handled = true;
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (handled) {
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent fallback.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", item.uri);
                            startService(i);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track, so a menu opened on another row does not affect playback.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                }
                break;
            }
            // Rewinds the service if the row is the playing track, and zeroes the cached progress
            // for the row's uri whenever the cache service is bound; the list redraws if either
            // happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        changed = true;
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text unless it equals the no_track string,
                // then adds the current item's uri if shareable; without a service track it uses
                // the local current item, and with no text at all it names the app.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    text = buildListeningText(item);
                }
                if (text.length() == 0) {
                    String name = AppInfo.getAppName(this, appNameRes);
                    text = getString(R.string.listening_to, name);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }
            // Always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before expanding so populateList can return to it when
                // the expanded playlist arrives.
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent playIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout lineLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (lineLayout != null) {
                lineLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(statusColor);
    }

    /**
     * Applies the results of the playlist manager's work to the activity and to the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service with the old
                // local playlist: the service follows the new list only if it had none or was on
                // the same list.
                boolean changePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // A playlist from the manager always starts with repeat OFF and the stored shuffle
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257282_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    populateList();
                    // Writes the freshly loaded playlist straight back through the manager, which
                    // also refreshes the manager's current playlist slot.
                    savePlaylist();
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();
                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded (for example, too old for the maximum
                // age), so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but with no save, since expandPlaylist asked
                // the manager to save after expanding; the spinner stops even when no playlist
                // came back.
                boolean changePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257282_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    populateList();
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev661033.app964542.Radio257282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev661033.app964542.Radio257282.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that PlaylistStatus
                    // does not declare.
                    PlaylistStatus listStatus = PlaylistStatus.valueOf(status);
                    // Only an expansion error stops the spinner; save and load errors change
                    // nothing here.
                    switch (listStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation of the cache service's per-uri records with the files on disk and
     * with the live playback state; it reports through its result whether anything changed, so the
     * list can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257282 radio;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (radio.playlist != null && radio.cacheService != null) {
                // keepCached controls whether existing cache files are trusted; resumeQueued
                // controls whether queued downloads are restarted.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isDownloadEnabled();
                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem;
                    // For a different playlist an empty item stands in for the current one, so no
                    // row matches and no status is taken as live.
                    if (samePlaylist) {
                        currentItem = radio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked once per track, so cancel(true) from onStop ends the loop before
                        // the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        // A record marked cached whose file is missing, or with caching off, loses
                        // the flag; a DOWNLOADED record is flagged when its file exists and
                        // caching is on, or reset to NONE otherwise.
                        if (radio.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean useCache = false;
                                if (keepCached) {
                                    if (radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = radio.cacheService.getCachePath(cacheItem.fileName);
                                        if (new File(cachePath).exists()) {
                                            useCache = true;
                                        }
                                    }
                                }
                                if (!useCache) {
                                    radio.cacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean useCache = false;
                                if (keepCached) {
                                    if (radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = radio.cacheService.getCachePath(cacheItem.fileName);
                                        if (new File(cachePath).exists()) {
                                            useCache = true;
                                        }
                                    }
                                }
                                if (useCache) {
                                    radio.cacheService.setFlag(url, true);
                                } else {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // QUEUED downloads restart only when downloads are enabled. A PLAYING
                            // or STREAMING status left on any track other than the one the service
                            // is on becomes STOPPED.
                            if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.cacheService.download(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                boolean fixStatus = true;
                                if (samePlaylist && isCurrentTrack) {
                                    fixStatus = false;
                                }
                                if (fixStatus) {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The track the service is on takes its status from the service: STREAMING
                        // or PLAYING while playing, PAUSED when paused, and no change otherwise.
                        if (samePlaylist && isCurrentTrack) {
                            if (radio.audioService.isPlaying()) {
                                CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                                if (radio.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                }
                                radio.cacheService.setStatus(url, status);
                                changed = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run; no playback status is
                    // repaired.
                    final int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (radio.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean useCache = false;
                                if (keepCached) {
                                    if (radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = radio.cacheService.getCachePath(cacheItem.fileName);
                                        if (new File(cachePath).exists()) {
                                            useCache = true;
                                        }
                                    }
                                }
                                if (!useCache) {
                                    radio.cacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean useCache = false;
                                if (keepCached) {
                                    if (radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = radio.cacheService.getCachePath(cacheItem.fileName);
                                        if (new File(cachePath).exists()) {
                                            useCache = true;
                                        }
                                    }
                                }
                                if (useCache) {
                                    radio.cacheService.setFlag(url, true);
                                } else {
                                    radio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Object obj) {
            Boolean result = (Boolean)obj;
            if (!isCancelled()) {
                if (result) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter recyclerAdapter = radio.recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private String buildListeningText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                text = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String album = item.album;
                String year = item.year;
                // The local named genre holds item.artist; it is placed last inside the
                // parentheses.
                String genre = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasAlbum || hasYear || hasGenre) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                        if (hasGenre) {
                            text = text + ", " + genre;
                        }
                    } else if (!hasYear) {
                        if (hasGenre) {
                            text = text + genre;
                        }
                    } else {
                        text = text + year;
                        if (hasGenre) {
                            text = text + ", " + genre;
                        }
                    }
                    text = text + ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service holds this playlist;
     * broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // name and on null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, the time stops blinking and the seek bar and time go back to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing refreshes the state, which also schedules the once-a-second
                        // progress updates.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and starts blinking the time text.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 and is shown through TimeFormatter whether
                // or not a seek bar exists.
                if (seekBar != null) {
                    int progress = 0;
                    progress = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", progress);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int position = 0;
                    position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", position);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, any other
                // text is replaced by an empty title unless no_track is currently shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String text = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //********************************** private methods ***************************************

    private void applyThemeColor (int statusColor) {
        // Picks the control tint: with statusColor -1 it uses the toolbar theme's primary colour,
        // or keeps the previous value if the theme attribute is missing; any other value is used
        // as given. Then the accent is taken from the same theme, defaulting to the tint.
        int themeResId;
        if (statusColor == -1) {
            themeResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context theme = ThemeUtils.loadTheme(this, themeResId);
                int titleTextColor = ThemeUtils.getPrimaryColor(theme);
                iconColor = titleTextColor;
                statusColor = titleTextColor;
            }
        } else {
            iconColor = statusColor;
        }
        accentColor = iconColor;
        int accentResId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (accentResId != 0) {
            Context theme = ThemeUtils.loadTheme(this, accentResId);
            accentColor = ThemeUtils.getAccentColor(theme, iconColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape (its alpha) and replaces all its colour with the
            // tint.
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is no older than maxAge milliseconds;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist (long maxAge) {
        Intent i = new Intent("com.mivorio.dev661033.app964542.Radio257282.PlaylistManager.action.LOAD",
                null, this, Radio257282_PlaylistManager.class);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257282_playlist.json");
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    private void savePlaylist () {
        Intent i = new Intent("com.mivorio.dev661033.app964542.Radio257282.PlaylistManager.action.SAVE",
                null, this, Radio257282_PlaylistManager.class);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257282_playlist.json");
        // The intent carries only the file name; the playlist itself reaches the manager through
        // its static slot, which must be filled before the service starts.
        Radio257282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void expandPlaylist() {
        // Puts an unexpanded playlist skeleton (path, modes and id) into the manager's static slot
        // and sends it the resource array ids to expand from; the result arrives as
        // PLAYLIST_EXPANDED, and the manager saves it because of the SAVE_AFTER_EXPANDING extra.
        Intent expander = new Intent("com.mivorio.dev661033.app964542.Radio257282.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257282_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        String playlistId = "Radio257282/radio_playlist_964542_661033_257282";
        builder.path = playlistId;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist unexpanded = builder.build();
        Radio257282_PlaylistManager.setCurrentPlaylist(unexpanded);
        expander.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257282_track_files);
        expander.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257282_track_titles);
        expander.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257282_track_descriptions);
        expander.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257282_track_types);
        expander.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257282_playlist.json");
        expander.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expander);

        // The spinner starts at once, or is remembered in refreshSpinning if the menu item does
        // not exist yet.
        startRefreshSpinner();
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's playlist matches the old local one, no index mapping is done;
                // if it matches neither the old nor the new list, the service is not touched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index unless it is -1 or points at a different item than
                    // the one playing; then the playing item is looked up in the new list, first
                    // by item and then by uri. Example: the service plays item X at index 4 and
                    // the new list holds X at 6, so index 6 is selected.
                    int selection = servicePlaylist.getCurrentIndex();
                    if (selection == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(selection), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selection = newPlaylist.indexOf(currentItem);
                            if (selection == -1) {
                                selection = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selection = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selection)) {
                        newPlaylist.setCurrentIndex(selection);
                    }
                }
                // Copies the service's playback state into the new playlist whenever the service
                // held a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * When the menu item exists the spinner expands now and the flag is cleared; otherwise the
     * flag records that it should start in onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        refreshSpinning = refreshItem == null;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Creates the adapter on the first call and later only swaps in the new playlist, then scrolls
     * to the saved "listIndex" (0 by default).
     */
    private void populateList () {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio257282);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter collectionAdapter = (PlaylistAdapter) adapter;
            if (collectionAdapter != null) {
                collectionAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // The same one-time auto-play as onServiceConnected; whichever of the two first sees both
        // a playlist and a service uses the request and clears it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Moves the selection before the playlist goes to the service, so the service gets it already
     * positioned. The adapter's item at the position serves as the check that the row exists;
     * without an item or a service nothing plays.
     */
    private void playTrack (int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Clearing the view makes refreshPlaybackState write the new track's title. If the
                // service is not bound, the play intent is also used to bind it.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection,Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackState();
                }
            }
        }
    }

    /**
     * Only acts while the service holds this playlist. It writes the title only when the title
     * view is not cached, shows the position or 0:00 when it is -1, starts the one-second progress
     * updates while playing and sets the buttons.
     */
    private void refreshPlaybackState() {
        if (audioService == null) {
            return;
        }
        boolean playlistPlaying = isPlaylistPlaying();
        if (!playlistPlaying) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Updates the seek bar and time once a second and posts itself again only while the service
     * reports playing, so the updates stop on their own at pause or stop. It uses the seek bar
     * when present, otherwise the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stores the first completely visible row (0 if none is), and with a playlist its playback
     * state name and current index; commit writes synchronously before onPause returns.
     */
    private void saveListIndex () {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Each tick flips the time text between visible and invisible, giving a blinking time while
     * playback is paused; the receiver stops it and makes the text visible again on other states.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * True whenever the service holds a playlist equivalent to the local one, whether or not it is
     * actually playing.
     */
    private boolean isPlaylistPlaying () {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) the settings permission is granted at install, so true; from
     * then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Tests for a phone radio rather than the current connection: true when the phone type is not
     * NONE, and also when no TelephonyManager is available.
     */
    private boolean isCellularNetwork() {
        boolean cellular = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                cellular = true;
            }
        } else {
            cellular = true;
        }
        return cellular;
    }

    /**
     * Looks the time view up on first use; unlike the title view and seek bar, onStop does not
     * clear it.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the title survives recreation and
        // is written when the view appears.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons (boolean playing) {
        // Exactly one of play and pause is visible: pause only while playing on this playlist,
        // play otherwise.
        boolean hide = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hide) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hide) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SharedPreferences getAudioPreferences () {
        // A named preferences file shared by anything that opens the same name, unlike
        // getPreferences, which belongs to this activity alone.
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored "PLAYLIST_MODE" wins; otherwise it uses the playlist's mode, then the service's,
     * then SEQUENTIAL. A stored name that ShuffleMode lacks makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode () {
        SharedPreferences prefs = getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the local playlist and stores it as "REPEAT_MODE"; menu
     * calls pass null, so only the button shows a toast.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist (which may be the same
     * object), then stores it as "PLAYLIST_MODE" so getPlaylistMode returns it next time.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The toast is created once with empty text and then re-used with new text each time.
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
     * Records the pending request, then asks for confirmation. OK opens the write-settings screen
     * for this package with request code 50, which onActivityResult handles; Cancel, or dismissing
     * the dialog, clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse("package:com.mivorio.dev661033.app964542");
                        i.setData(uri);
                        startActivityForResult(i, 50);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel (DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Second permission step, for external storage. The pending values are stored first so the
     * rationale dialog and onRequestPermissionsResult can finish the job. With the permission
     * already granted, the sound kind is mapped straight away: 1→1 ringtone, 2→2 notification, 3→4
     * alarm.
     */
    private void setSoundWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        boolean permissionGranted = false;
        int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
        }

        if (!permissionGranted) {
            // Determine whether we need to show a dialog to justify the call.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                ActivityCompat.requestPermissions(Radio257282.this,
                                        permissions, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // Ask for the permission directly.
                String[] permissions = new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setAsSound(ringtoneType, 1);
                    break;
                }
                case 2: {
                    setAsSound(ringtoneType, 2);
                    break;
                }
                case 3: {
                    setAsSound(ringtoneType, 4);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsSound(pendingRingtoneType, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsSound(pendingRingtoneType, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsSound(pendingRingtoneType, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Both buttons use the same click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog (
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder (this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Needs mounted external storage, a valid position and an item that is not a live stream; a
     * ringtone also needs a phone radio. Passes the item, the playlist folder and the sound type
     * to SetRingtoneService, whose answer goes to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType) {
        String sdState= Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    boolean changeIt = true;
                    if (item.type.isLiveStream()) {
                        changeIt = false;
                        String soundType = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, soundType);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!isCellularNetwork() && ringtoneType == 1) {
                        changeIt = false;
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (changeIt) {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String soundType = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Accepts only the types setAsSound receives (1, 2 and 4) and throws for any other value.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id = -1;
        switch (ringtoneType) {
            case 1: {
                id = R.string.ringtone;
                break;
            }
            case 2: {
                id = R.string.notification_sound;
                break;
            }
            case 4: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(id);
    }

    private static String getEventName() {
        // Returns "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Called with the fetched metadata. The work is posted through the handler so the dialogs
     * change on the handler's thread, and the task fields are cleared first so a late cancel has
     * nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // Identity comparison with StreamInfo.empty(): an empty or missing result
                    // shows only the item title and hides the stream section.
                    if (result == null ||
                            result == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        trackInfoTitle = item.title;
                        // A non-empty song title goes under the item title after a blank line; the
                        // stream section then lists status (online when status is not 0), current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        int resId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(resId) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                result.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // the progress dialog is removed before the info dialog opens.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewPage(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml.
     */
    private boolean isNewPage(final String trackUrl) {
        return trackUrl != null &&
                !trackUrl.equals(lastBadHtml);
    }

    //********************************** Protected methods ***************************************

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a new one and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section's heading, divider and text are hidden together when its text is
                // empty, and shown together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView labelTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (labelTextView != null) {
                        // An empty title falls back to the track_has_no_title string instead of
                        // hiding the row.
                        String text = trackInfoTitle;
                        if (text == null || text.length() <= 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        labelTextView.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable, after layout has
                            // given the scroll view its content height; only the description
                            // branch restores it.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                final AudioItem item = pendingTrackItem;
                // A progress dialog with no item only shows an error toast; nothing is fetched.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(Radio257282.this,
                                        R.string.error_unable_to_get_track_metadata,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                }

                // Live streams fetch stream metadata from their uri unless that uri equals
                // lastBadHtml, in which case the info shows at once without stream details.
                if (item.type.isLiveStream()) {
                    if (isNewPage(item.uri)) {
                        pendingTrackItem = item;
                        RadioStreamTaskCallback callback = new RadioStreamTaskCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // This stream previously failed; show track info without shoutcast metadata.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final PodcastTaskCallback callback = new PodcastTaskCallback(this, item);
                    // Assets are opened relative to the playlist folder when one is set, and the
                    // file descriptor is passed to the task; an open failure clears the task
                    // state, removes the progress dialog and names the track in a toast.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio257282.this,
                                                getString(R.string.error_exception_getting_track_metadata, item.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live item has its metadata fetched from its uri.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

}
