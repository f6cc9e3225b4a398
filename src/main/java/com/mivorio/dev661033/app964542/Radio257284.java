/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService used for downloads and cache state. onCreate builds the playlist in one of
 * two ways: straight from resource arrays, or by asking the Radio257284_PlaylistManager service to
 * load a saved JSON file or expand the arrays. Those results come back as local broadcasts to
 * PlaylistManagerReceiver, which adopts the new list and syncs it with the player. Receivers are
 * registered and the player service is bound only between onStart and onStop, so all UI updates
 * from the service happen in that window. Row context menus fetch track info through async tasks
 * into dialogs 3 then 2, share a track, or set it as a system sound after a permission chain.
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
 * The activity is the control-button click listener and also the adapter's item-click and
 * context-menu listener; refreshPlaylistAdapter passes this for all three roles when it creates
 * the PlaylistAdapter.
 */
public class Radio257284 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker(); 

    /**
     * -1 means the app name resource has not been resolved; onCreate fills it once via
     * AppInfo.getAppNameRes, and the share paths use it for their fallback "listening to" text.
     */
    int appNameRes = -1;

    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Request code for the system write-settings screen, kept apart from the runtime permission
     * request codes 1 to 3 so onActivityResult can tell the returns apart.
     */
    private final static int SETTINGS_REQUEST_CODE = 50;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is created lazily by showToast and reused, so successive messages update that same
     * object instead of building a new one each time.
     */
    private Toast toast = null;
    /**
     * Initial tint value; applyThemeColor overwrites it from a swatch or from the toolbar theme's
     * primary color, and keeps it only when the theme attribute resolves to 0.
     */
    private int primaryColor = -536870913;
    /**
     * Always reassigned in applyThemeColor: first copied from primaryColor, then replaced by the
     * theme's accent color when a toolbar theme exists.
     */
    private int accentColor = -536870913;
    /**
     * Last non -1 swatch color passed to onToolbarSwatchReady, which also paints the music
     * controls background with it.
     */
    private int toolbarSwatchColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; playTrack
     * binds again whenever it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested so that onStart does not issue a second bindService while the
     * first is still pending; onStop clears it, but only when the service had been bound.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceRef, so it is null before the first connection and after
     * onDestroy; nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader cacheLoader;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Phase of the blink: the tick shows the time view when true and hides it when false, then
     * flips this flag.
     */
    private boolean textBlinkOn = false;

    // blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view may not have been looked up yet, because setCurrentTimeText finds it
            // lazily, so ticks before that lookup do nothing. Starting from false, the first tick
            // hides the time and the second shows it again.
            if (currentTimeView != null) {
                if (textBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Inflated fresh each time onCreateDialog builds dialog 2; onPrepareDialog fills its rows from
     * the trackInfo* strings below.
     */
    View trackInfoView;
    /**
     * True while dialog 2 is on screen; the OK button and cancel clear it. It is saved in the
     * bundle so a recreated activity can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description area, saved from the live ScrollView in
     * onSaveInstanceState and reapplied by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 displays; a null or empty value hides that row's heading,
     * divider line and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value makes onPrepareDialog(3) start a task,
     * and it is saved as a parcelable so a fetch that is in flight resumes after recreation.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled or in onDestroy, and
     * cleared by both showTrackInfo variants.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a stream uri by isNewBadHtml; a live stream whose uri equals it skips the
     * network fetch. It is restored from the "LastBad7Html" bundle key.
     */
    volatile String lastBadHtml;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so posted
     * dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * True when the resource arrays need expanding by the playlist manager rather than a direct
     * build; it also governs saving on onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Fresh launch not opened from a notification: the first moment both playlist and service
     * exist, track 0 starts if the player is idle.
     */
    private boolean autoStartPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean isRetaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item kept from onCreateOptionsMenu, present only when needRefreshAction; expanding
     * its action view shows loading progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should appear but the menu did not exist yet;
     * onCreateOptionsMenu checks it and expands the item once it is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists and carried
     * through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Gate for the "share" context-menu entry (group 4) and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * Whether the toolbar keeps the share action pinned, or removes it altogether.
     */
    private boolean shareMenuVisible = true;

    /**
     * These three start false. While false, onCreateItemContextMenu adds no ringtone, notification
     * or alarm entry, and onContextItemSelected ignores groups 1 to 3.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * The list the UI shows. It is replaced by the service's own instance when both are
     * equivalent, and by the manager's list on LOADED or EXPANDED broadcasts.
     */
    private Playlist playlist;

    // widgets
    private SeekBar progressBar;         // Playback progress bar
    private TextView currentTimeView;  // Current playback position
    private TextView trackTitleView;       // Player status display
    private ImageButton playButton;        // Play button
    private ImageButton pauseButton;        // Pause button
    private ImageButton stopButton;        // Stop button

    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;

    /**
     * Connection to the player service. On connect it reconciles this screen's playlist with the
     * service's and runs any pending automatic start.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; get() on serviceRef can yield null,
            // which is why the later steps test audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // This returns at once unless the service is already playing this screen's playlist,
            // so a fresh connection to an idle service leaves the UI untouched.
            refreshPlaybackUi();
            // Resumes the blinking time display when the service is already paused on this
            // screen's list, because no STATE_CHANGED broadcast will arrive for that state.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            // If the service already holds a non-empty list equivalent to this one, the activity
            // adopts the service's instance so both share one current index; the adapter is
            // repointed at it. Otherwise the service is handed this list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 matches the PLAYER_TYPE extra that every intent in this
                        // activity sends to the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack comes from the launch intent. It plays only when the service is
                // stopped, or paused on some other list, so an ongoing session here is not
                // restarted. Both flags are cleared and the early return skips the track-0 start,
                // so refreshPlaylistAdapter cannot repeat it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                    return;
                }
                // Same idle rule as above, but always starting from the first track.
                if (autoStartPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playTrack checks it and binds again on its next call.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, which keeps per-uri download and play states that the task
     * and menu actions update.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once connected, the menu actions call the cache service directly instead of sending
            // DOWNLOAD or DELETE intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            // switchCache is called before prefetchCache, each with a fixed cache file name.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257284_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheLoader = null;
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257284_activity_title);

        // The stub is filled with the radio controls layout. NO_ID leaves the inflated root with
        // the id from its own layout rather than assigning a new one.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null)
                vs.setVisibility(View.GONE);
        }

        // Each button is null-checked so a controls layout that lacks one of them still works;
        // applyThemeColor and updateControlButtons look the same ids up again.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; appNameRes survives as a field for the share fallback text.
        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes(this);

        boolean fromNotification = false;
        boolean restoringTrackInfo = false;
        // Restoring after recreation. restoringTrackInfo becomes true if dialog 2 was open or a
        // fetch was still running, and it decides the cache age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // statusText is the field declared beside setTrackTitle; the restored title is shown
            // at once, before the service reconnects and refreshes it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Refresh progress that had been requested before the menu existed is carried across
            // recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on first creation, so a rotation does not replay the requested track.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch with no fromNotification extra sets this true; a relaunch from a
        // notification, or any recreation with a bundle, sets it false.
        autoStartPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no new request is made here, because its
        // broadcast will deliver the list to PlaylistManagerReceiver after onStart registers it.
        if (!Radio257284_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257284_track_types, R.array.Radio257284_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // try to load a cached expanded playlist
                long maxAge = 1000L * 60L * 60L * 24L;
                if (showingTrackInfo || restoringTrackInfo) {
                    // A restore that involves the track-info dialog passes a max age of 0 instead
                    // of 24 hours.
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            }
            else {
                // build the playlist directly from the resources
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio257284/radio_playlist_964542_661033_257284";
                pe = pe.withResources(this, R.array.Radio257284_track_files, R.array.Radio257284_track_titles,
                        R.array.Radio257284_track_descriptions, R.array.Radio257284_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle comes from the saved PLAYLIST_MODE when present; repeat always starts
                // OFF.
                pe.shuffleMode = getPlaylistShuffleMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the id used by both build paths in this activity.
                pe.id = getClass().getName();
                playlist = pe.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On recreation these flags were already restored from the bundle, so they are
            // recomputed only on a first creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257284_track_types, R.array.Radio257284_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows refresh progress while an expansion is running. Before the menu exists,
            // updateRefreshMenuItem only records startProgressWhenReady, and onCreateOptionsMenu
            // acts on it later.
            if (Radio257284_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Redirect volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, so the rotation is read only when a display is
        // available.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // init without swatch notification
        applyThemeColor(-1);
    }

    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string to decide whether a stop should clear the title.
     */
    private String statusText;
    /**
     * The view is found lazily and cached. playTrack and onStop null the cache, which also makes
     * refreshPlaybackUi reload the title from the service on its next call.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Same lazy lookup as setTrackTitle; the blink timer and progressUpdater depend on this lookup
     * having filled currentTimeView.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any value other than the
     * three types reaches default and throws IllegalArgumentException; the position of default
     * inside the switch does not change that.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        }

        return getString(resId);
    }

    /**
     * Requests 1, 2 and 3 mean ringtone, notification sound and alarm sound. These are the same
     * numbers as the context-menu group ids and the permission request codes. pendingTrackIndex
     * holds the list item index. Both fields are reset to -1 on every
     * outcome: refusal, cancel, grant, or immediate success.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        // Storage permission is checked only after onContextItemSelected has confirmed the
        // write-settings permission. Three outcomes follow: explain and ask, ask directly, or act
        // at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        default:
                        // Any button other than positive, including the negative one that
                        // showPermissionDialog wires to this same listener, drops the pending
                        // request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode doubles as the permission request code, so
                            // onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone
                            // type.
                            ActivityCompat.requestPermissions(Radio257284.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission is already held, so the sound is set at once. Codes 1, 2 and 3 map to
            // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
            switch(requestCode) {
            case 1:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // clear the flags
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveClickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the button id; the separate
        // cancel listener covers back presses and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveClickListener)
                .setNegativeButton(android.R.string.cancel, positiveClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String permissions[], int[] grantResults) {
        // The callback carries only the request code, so the track comes from pendingTrackIndex,
        // set earlier by setSoundWithPermission or requestWriteSettingsPermission.
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case 2: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case 3: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        // Any other code goes to the superclass; the pending fields below are reset in that case
        // too.
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for the ringtone type only, the device has telephony.
     * Each failure shows a toast and stops. Example: an alarm request on a live-stream row toasts
     * unable_to_set_live_stream with the alarm name. On success SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        int errorId;

        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            errorId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, getString(errorId, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // get the selected item
        if (playlist == null) {
            errorId = R.string.error_no_playlist;
            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }

        if (item == null) {
            errorId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // hasTelephony also counts a missing TelephonyManager as telephony, so only a reported
        // PHONE_TYPE_NONE blocks the ringtone type.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // start the work service
        Intent srsintent = new Intent(this, SetRingtoneService.class);
        // The service gets both the item and the playlist folder, since an item uri may be
        // relative to that folder.
        srsintent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
        srsintent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        srsintent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(srsintent);
    }

    /**
     * Starts a fresh expansion. The manager's current playlist is set to a shell that carries only
     * path, modes and id, because withResources is not called here. The EXPAND intent then
     * supplies the four array ids and asks the manager to save to the JSON file afterwards. The
     * result arrives as PLAYLIST_EXPANDED, and the refresh progress is shown meanwhile.
     */
    private void loadPlaylistFromResources() {
        // load manually
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257284.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio257284_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio257284/radio_playlist_964542_661033_257284";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();

        Radio257284_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257284_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257284_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257284_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257284_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257284_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenuItem();
    }

    /**
     * Creates the adapter on first use or repoints it at the current list, then scrolls to the row
     * that savePlaybackPosition stored. It repeats the automatic-start logic of
     * onServiceConnected, because the playlist and the service connection can arrive in either
     * order; whichever comes second starts playback.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio257284));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex lives in the activity's own getPreferences file, not in the shared
            // getPrefs file; it defaults to the top row.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a bound service no automatic start can happen yet; onServiceConnected will do it
        // later.
        if (playlist == null || audioService == null)
            return;

        // Same rule as on connect: play only when the player is stopped, or paused on another
        // list, then clear both flags so the start happens once.
        if (autoPlayTrack >= 0) {
            boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoStartPending = false;
            return;
        }

        if (!autoStartPending)
            return;

        boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
            playTrack(0);
        }
        autoStartPending = false;
    }

    /**
     * Applies the mode to the service and to this list, then persists it under REPEAT_MODE with a
     * synchronous commit. The toast is optional: the options menu passes null and the repeat
     * indicator passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * A named preference file, separate from the activity-private file that getPreferences returns
     * and that holds listIndex and the player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The service's list may be a different object from this one, so both receive the mode.
     * PLAYLIST_MODE is what getPlaylistShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null)
            playerPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * The saved preference wins; Enum.valueOf throws if the stored name is not a ShuffleMode
     * constant. Without a preference the order is this list, then the service, then SEQUENTIAL.
     * Example: no preference, no playlist, and a service in SHUFFLE gives SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", null);
            if (name != null)
                mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Lower-casing "Radio" and appending "_event" gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when both exist and isSameAs holds. Most UI updates and every broadcast reaction
     * are gated on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null)
            return false;

        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Updates the UI only while the service is playing this list. The title is reloaded only when
     * the cached view was dropped. A position of -1 shows 0:00. While playing, progressUpdater is
     * scheduled one second ahead.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlayingCurrentPlaylist())
            return;

        if (audioService.hasTrack()) {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int pos = audioService.getPosition();
            if (pos != -1) {
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying() && currentTimeView != null) {
                // Starts the one-second polling loop; progressUpdater keeps reposting itself for
                // as long as the service reports playing.
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updateControlButtons(audioService.isPlaying());
    }

    /**
     * Play and pause swap by GONE, so exactly one of them takes the space. Pause shows only when
     * playing and the service holds this list; a playing session on another list still shows play
     * here.
     */
    private void updateControlButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share sentence for one item. With a title it reads title, then a bracketed list
     * of whichever of album, artist and year are present, then the uri if it is shareable. Without
     * a title the raw uri is used, shareable or not. Example: title "Song", no album, artist
     * "Band", year "1999", not shareable gives "Song (Band, 1999)" inside listening_to. A null
     * item still yields listening_to with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String sharedSource = "";

        if (item != null) {
            boolean haveTitle = item.title != null && item.title.length() > 0;

            if (haveTitle) {
                boolean haveAlbum = item.album != null && item.album.length() > 0;
                boolean haveArtist = item.artist != null && item.artist.length() > 0;
                boolean haveYear = item.year != null && item.year.length() > 0;

                String str = item.title;

                // Commas go only between present parts: album alone gives "(Album)", while album
                // and year give "(Album, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    str = str + " (";
                    if (haveAlbum) {
                        str = str + item.album;
                        if (haveArtist) {
                            str = str + ", " + item.artist;
                        }
                        if (haveYear)
                            str = str + ", " + item.year;
                    } else if (haveArtist) {
                        str = str + item.artist;
                        if (haveYear)
                            str = str + ", " + item.year;
                    } else {
                        if (haveYear)
                            str = str + item.year;
                    }
                    str = str + ")";
                }

                // The title is non-empty in this branch, so the length test always passes and the
                // separating space is added exactly when a uri follows.
                if (item.hasShareableUri() && str.length() > 0) {
                    str += " ";
                }

                if (item.hasShareableUri())
                    str += item.uri;

                sharedSource = str;
            } else if (item.uri != null && item.uri.length() > 0) {
                // without a title, share the source itself
                sharedSource = item.uri;
            }
        }

        return getString(R.string.listening_to, sharedSource);
    }

    /**
     * Track index requested by the launch intent's AutoPlayTrack extra, or -1 for none; it is
     * consumed by the first automatic start.
     */
    private int autoPlayTrack = -1;

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Polls the service position once a second while it is playing and stops by not reposting. It
     * posts on the progress bar when that is cached and on the time view otherwise. The bar is
     * cached only by the Stopped handler and dropped again in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            // A position of -1 also reaches setProgress, while the text shows 0:00.
            if (progressBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    progressBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    progressBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000);
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * -1 means the primary color comes from the toolbar theme attribute; any other value is used
     * directly. The play, pause and stop icons are tinted with SRC_IN, so only the icon shape
     * keeps the new color, and the title and time text are recolored to match.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int color = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);

            if (color != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, color));
            }
        }
        else {
            primaryColor = swatchColor;
        }

        // accentColor starts equal to primaryColor; getAccentColor receives primaryColor as its
        // second argument.
        accentColor = primaryColor;
        int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, theme), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A swatch of -1 keeps the current background of the controls. contentBgColor goes to
     * applyThemeColor, so a -1 there falls back to the theme's primary color.
     */
    @Override protected void onToolbarSwatchReady(int color, int contentBgColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
            if (l != null)
                l.setBackgroundColor(toolbarSwatchColor);
        }

        applyThemeColor(contentBgColor);
    }

    /**
     * Managed dialogs: 2 displays track info and 3 is the indeterminate progress shown while info
     * is fetched. Both are built once and then refreshed in onPrepareDialog each time they are
     * shown.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
            // The view is stored in the field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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

        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the progress dialog stops the task and clears the request. removeDialog
            // makes the next showDialog(3) build a new dialog and run onPrepareDialog again.
            // Nothing happens when no task is running.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingAudioItem = null;
                        removeDialog(3);
                    }
                }
            });
            return pd;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 it fills the rows from the trackInfo strings; for dialog 3 it starts the fetch
     * that will later open dialog 2.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            String html;
            // When showingTrackInfo is false the dialog is left as it is.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        textView.setText(getString(R.string.track_has_no_title));
                    else
                        textView.setText(trackInfoTitle);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream status and description all follow one pattern: an
                // empty value hides heading, divider and text; a non-empty value shows all three
                // with the text set.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the ScrollView has laid out the
                        // new text; scrolling earlier would clamp against the old height.
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                return;
            }
            break;

        case 3:
            // No item means nothing to fetch, for example after a cancel followed by a recreation.
            // Removal is posted so it happens after the current showDialog call has finished.
            if (pendingAudioItem == null) {
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(3);
                        }
                    });
                return;
            }

            // check to see if we're streaming
            if (pendingAudioItem.type.isLiveStream()) {
                html = pendingAudioItem.uri;
                if (!isNewBadHtml(html)) {
                    showTrackInfo(pendingAudioItem, StreamInfo.empty());

                    return;
                }

                final AudioItem item = pendingAudioItem;

                TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        showTrackInfo(item, info);
                    }
                };

                pendingAudioItem = item;
                // The task reports through the listener, which calls showTrackInfo(item, info);
                // that clears pendingTask and pendingAudioItem again.
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(item.uri);

                break;
            }
            else {
                // Non-stream items take metadata from an asset file descriptor or from the remote
                // uri; both report a TrackInfo through the same callback.
                final AudioItem item = pendingAudioItem;

                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override public void onTrackInfo(TrackInfo info) {
                        showTrackInfo(info, item);
                    }
                };

                pendingAudioItem = item;

                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed: folder "music" with uri "a.mp3"
                        // opens "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        task.execute(this.getAssets().openFd(filename));
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(null, item);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    RemoteMetadataTask task = new RemoteMetadataTask(listener);
                    pendingTask = task;
                    task.execute(item.uri);
                    break;
                }
            }

        default:
            break;
        }
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257284_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Candidate parent activity class names come from a string array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs the superclass step first, then reloads the content ad into the same layout used in
     * onCreate.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The share action is pinned to the toolbar or removed, depending on shareMenuVisible. The
     * refresh item stays only when needRefreshAction is set, and progress requested before the
     * menu existed is started now that the item is available.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenuItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant takes the inflater and a false flag as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expanding the refresh item's action view shows the progress. With no item yet,
     * startProgressWhenReady is set true so onCreateOptionsMenu expands it later; once expanded
     * the flag is false.
     */
    private void updateRefreshMenuItem() {
        boolean clear = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            clear = false;
        }
        startProgressWhenReady = clear;
    }

    /**
     * Collapses the progress and drops any deferred request; EXPANDED broadcasts, expansion errors
     * and onStop all call this.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case that handles its item sets handled, and then true is returned. The two shuffle
     * cases leave handled false, so the superclass also receives those items and its answer is
     * returned.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode mode2;

        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            break;

        case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            break;

        // Repeat changes need a playlist; without one the item falls through to the superclass.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                mode2 = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode2, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                mode2 = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode2, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                mode2 = Playlist.RepeatMode.OFF;
                setRepeatMode(mode2, null);
                handled = true;
            }
            break;

        case R.id.stop:
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The list scroll position is stored before the playlist is rebuilt, so
            // refreshPlaylistAdapter can scroll back to it.
            savePlaybackPosition();
            loadPlaylistFromResources();
            handled = true;

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.share:
        {
            String sharedSource = "";
            String metaTitle = "";
            // Set from hasTrack, so it covers any state in which the service holds a track, not
            // only active playback.
            boolean playerIsPlaying = audioService != null && audioService.hasTrack();

            if (playerIsPlaying) {
                metaTitle = audioService.getNowPlayingText();
                // The service's now-playing text is used unless it is empty or equal to the
                // no_track string; a shareable uri of the current item is appended after a space.
                if (metaTitle != null && metaTitle.length() > 0 &&
                        !metaTitle.equals(getString(R.string.no_track))) {
                    sharedSource = getString(R.string.listening_to, metaTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (sharedSource.length() > 0) sharedSource += " ";
                    sharedSource = sharedSource + audioItem.uri;
                }
            }
            else {
                // use the playlist track to do the description
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    sharedSource = buildNowPlayingText(audioItem);
                }
            }

            // Last resort: "listening to" followed by the app name.
            if (sharedSource.length() == 0)
                sharedSource = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharedSource);
            startActivity(sendIntent);

            handled = true;
        } break;

        default:
            // pass the menu up the chain
            break;
        }

        // let super handle defaults
        if (!handled)
            return super.onOptionsItemSelected(item) ? true : false;
        else
            return true;
    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected reads both. Example: long-pressing row 5 with sharing enabled adds
     * group 4 with id 5. A null item gets the generic title and no track-info entry.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the menu group. An item id of -1 is not a row position, so it goes to the
     * superclass. Groups not matched below also go to the superclass; every matched group returns
     * true.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        Intent intent;

        switch (item.getGroupId()) {
        case 6:
            if (playlist == null) break;
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem == null) break;

            // onPrepareDialog(3) picks the item up from pendingAudioItem and starts the fetch, so
            // it must be set before showDialog.
            pendingAudioItem = audioItem;
            showDialog(3);
            break;

        // Builds a PLAY intent for the row and wraps it in a PendingIntent, which the cache
        // service fires once the file is ready. Fresh request codes from IdGenerator keep separate
        // PendingIntents distinct, since PendingIntent identity ignores extras.
        case 11: // Play (stream) audio item
            if (playlist != null) {
                AudioItem audioItem2 = playlist.getItem(itemIndex);
                if (audioItem2 != null && audioItem2.isDownloadable() &&
                        !audioItem2.type.isLiveStream()) {
                    int requestCode = IdGenerator.next();

                    Intent intent2 = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                    intent2.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", itemIndex);
                    intent2.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    if (playlist != null)
                        intent2.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", playlist.id);
                    intent2.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio257284_PlaylistManager.getActionPrefix());
                    if (audioItem2 != null && audioItem2.title != null && audioItem2.title.isEmpty() == false) {
                        intent2.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", audioItem2.title);
                    }

                    // The load intent is passed as its own PendingIntent so the audio service can
                    // ask the manager to reload the saved JSON playlist.
                    Intent loadIntent = Radio257284_PlaylistManager.createLoadIntent(this,
                            "Radio257284_playlist.json");

                    intent2.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));

                    PendingIntent pendingintent = PendingIntent.getService(this, requestCode, intent2, 0);
                    if (pendingintent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // With the cache service bound, the download is queued directly. Otherwise a
                    // DOWNLOAD intent starts it, and its AUTOPLAY extras pass the PendingIntent
                    // along.
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(audioItem2.uri, false, true,
                                pendingintent);
                    }
                    else {
                        // let the cache service start the audio service once it is ready
                        intent2 = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem2.uri);
                        intent2.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                        intent2.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", pendingintent);

                        startService(intent2);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        // Download only: same eligibility as streaming play (downloadable and not live), but with
        // AUTOPLAY false and no play intent.
        case 12: // Download audio item
            if (playlist != null) {
                AudioItem audioItem2 = playlist.getItem(itemIndex);
                if (audioItem2 != null && audioItem2.isDownloadable() &&
                        !audioItem2.type.isLiveStream())
                {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem2.uri);
                    } else {
                        Intent intent2 = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem2.uri);
                        intent2.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);

                        startService(intent2);
                    }
                }
            }
            break;

        // Cancelling needs a bound cache service; there is no intent fallback.
        case 13: // Cancel download of audio item
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem2 = playlist.getItem(itemIndex);
                if (audioItem2 != null) {
                    audioCacheService.cancelDownload(audioItem2.uri);
                }
            }
            break;

        case 14: // Play cached audio item
        case 15: // Play audio item
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the row is the current track of the list the service is
        // playing.
        case 16: // pause track
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()))
            {
                if (playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case 17: // stop track
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()))
            {
                if (playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        // For the current track, the player's position is also reset. In both branches the cache
        // progress is set to 0 when the cache service is bound, then the rows are redrawn to show
        // the new cache state.
        case 18: // delete cached item
            if (audioService != null && playlist != null)
            {
                boolean redraw = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                    }
                    redraw = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                    redraw = true;
                }

                if (redraw) {
                    // update the cache status
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19: // delete download
            if (playlist != null) {
                AudioItem audioItem2 = playlist.getItem(itemIndex);
                if (audioItem2 != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem2.uri);
                    } else {
                        Intent intent2 = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem2.uri);

                        startService(intent2);
                    }
                }
            }
            break;

        // Sound settings run in two steps: the write-settings permission first, through the system
        // screen with the result in onActivityResult, then the storage permission through
        // setSoundWithPermission.
        case 1:
            if (ringtoneEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(1, itemIndex);
                    break;
                }
                setSoundWithPermission(1, itemIndex);
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(2, itemIndex);
                    break;
                }
                setSoundWithPermission(2, itemIndex);
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(3, itemIndex);
                    break;
                }

                setSoundWithPermission(3, itemIndex);
            }
            break;

        // Shares the chosen row's text. A missing playlist or item shows a toast and still returns
        // true.
        case 4:
            if (shareEnabled) {
                int errorId;

                if (playlist == null) {
                    errorId = R.string.error_no_playlist;
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    return true;
                }

                AudioItem audioItem2 = playlist.getItem(itemIndex);
                if (audioItem2 == null) {
                    errorId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    return true;
                }

                String str = buildNowPlayingText(audioItem2);

                // buildNowPlayingText always wraps its text in listening_to, so this fallback is
                // reached only if that string resolves to nothing.
                if (str.length() == 0)
                    str = (getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, str);
                startActivity(intent);
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Selects the index first, so the list marks it even without a service. Playback needs an
     * adapter item and a service: the service receives this list and a PLAY intent for the index.
     * The cached title view is dropped so refreshPlaybackUi reloads the title, and the same intent
     * is used to bind when not bound.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(itemIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // just update the UI
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override public void onClick(View v) {
        if (v == null) return;

        // handle the view specification
        switch (v.getId()) {
        // Restarts the service on this list at its current index, or at 0 when there is no list.
        case R.id.play:
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } break;

        case R.id.pause:
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } break;

        case R.id.stop:
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } break;

        // Next and previous go through the service when it is playing this list; otherwise they
        // move only this list's index and redraw the rows.
        case R.id.next:
        {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            }
            else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } break;

        case R.id.prev:
        {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            }
            else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } break;

        // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved preference.
        case R.id.indicator_shuffle:
        {
            Playlist.ShuffleMode mode = getPlaylistShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        case R.id.indicator_repeat:
        {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or mode counts as OFF,
            // so the first press selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (getString(R.string.repeating_current_song)));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            }

            return;
        }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player with a START intent carrying player type 3, registers the three local
     * receivers, then refreshes the UI. Broadcasts sent while the activity is stopped are not
     * received, which onRestart compensates for.
     */
    @Override protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257284.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
       }

        refreshPlaybackUi();
    }

    /**
     * The scroll offset is read from the live view only while dialog 2 is showing. When it is not
     * showing, no offset is saved and a restore reads 0.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call super
        super.onSaveInstanceState(savedInstanceState);

        if (pendingAudioItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        // Saved even when null; getString returns null on restore in that case.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save the status text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Receivers were unregistered while stopped, so a finished load may have been missed; the
     * manager's stored status is read instead. EXPANDED triggers a new expansion, and SAVED
     * reloads the file if it is at most 24 hours old.
     */
    @Override protected void onRestart() {
        super.onRestart();

        // check to see if the playlistManager had finished loading a playlist
        // while we were stopped
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257284_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000L * 60L * 60L * 24L;  // 24 hours
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change recreation; onPause resets the flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onPause() {
        super.onPause();

        // Stores the scroll row and player state every time the activity leaves the foreground.
        savePlaybackPosition();
        isRetaining = false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index in the activity-private preferences.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Saves the playlist file unless the manager is already saving or expanding. It also cancels
     * the cache sync, unbinds the player, unregisters all receivers and drops the cached views.
     * Hiding the refresh progress clears any deferred request as well.
     */
    @Override protected void onStop() {
        super.onStop();

        // save to the file in case of a reload while stopped
        if (playlistExpandable &&
                !Radio257284_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        // stop the cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is cleared only when a bind had completed.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Views are looked up again after restart; dropping the cached title view also makes the
        // next refreshPlaybackUi reload the title.
        trackTitleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any running info fetch and clears the service reference before the superclass
     * teardown.
     */
    @Override protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED both adopt the manager's current playlist with
     * repeat OFF and the saved shuffle mode. LOADED also saves the file and restarts the blink
     * when paused. NOT_LOADED starts a fresh expansion. An expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            boolean sync = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.mivorio.dev661033.app964542.Radio257284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is decided before the playlist field is replaced: the service takes the new
                // list only if it had none, or had one equivalent to the old list.
                sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistShuffleMode();
                Playlist pl = Radio257284_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current item and state into the new list before the
                    // adapter shows it.
                    setPlaylistFromService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylistFile();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expanding the resource
                // arrays.
                loadPlaylistFromResources();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistShuffleMode();
                Playlist pl = Radio257284_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromService(playlist);
                    refreshPlaylistAdapter();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev661033.app964542.Radio257284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev661033.app964542.Radio257284.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
                    switch(pstatus) {
                    default:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    }
                }
            }
        }

        /**
         * Aligns the new list with the service. A service list equivalent to pl but not matching
         * the current field gets its current item located in pl, by object first and then by uri.
         * A service playing an unrelated list is left untouched. Otherwise pl takes the service's
         * state, and the service is handed pl.
         */
        private void setPlaylistFromService(Playlist pl) {
            if (audioService == null || pl == null)
                return;

            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.ensureInitialized();

                if (!playerPlaylist.matches(playlist)) {
                    // a different playlist is playing, leave the service alone
                    if (!playerPlaylist.isSameAs(pl))
                        return;

                    // The service list's own current index is trusted only when its item equals
                    // the service's current item; otherwise the item is searched for in pl.
                    int itemIndex = playerPlaylist.getCurrentIndex();
                    // if not the same item then sync up
                    if (itemIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(itemIndex),
                            audioService.getCurrentItem()))
                    {
                        itemIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            itemIndex = pl.indexOf(currentItem);
                            if (itemIndex == -1)
                                itemIndex = pl.indexOfUri(currentItem.uri);
                        }
                    }

                    // sync up the current list to my expanded playlist
                    if (pl.isValidIndex(itemIndex))
                        pl.setCurrentIndex(itemIndex);
                }

                // Copies the live playback state into the new list so the rows show the correct
                // indicator.
                pl.playbackState = audioService.getState();
            }

            // set the playlist on the service
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to player broadcasts only while the service is playing this screen's list, so status
     * from another list never touches this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == false)
                return;

            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String type = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                // The STATE extra must name a PlaybackState constant, since Enum.valueOf throws
                // for anything else.
                switch (AudioService.PlaybackState.valueOf(type)) {
                default:
                    break;

                // Stopped resets the bar and time, shows play, stops the blink with the time left
                // visible, and blanks the title unless it already reads no_track.
                case Stopped:
                    if (progressBar == null) {
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updateControlButtons(false);

                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Paused shows play and starts blinking the time.
                case Paused:
                    updateControlButtons(false);

                    if (blinkTimer != null)
                        blinkTimer.start();
                    break;

                // Playing refreshes the UI, which starts position polling, then shows pause and
                // stops the blink.
                case Playing:
                    refreshPlaybackUi();

                    updateControlButtons(true);
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Preparing reloads the title from the service and shows pause, so the user can
                // stop a track that is still loading; the position is reset to 0:00.
                case Preparing:
                    // we need to refresh this information
                    if (audioService != null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    updateControlButtons(true);

                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (progressBar != null)
                        progressBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    break;
                }

                // Every state change redraws the rows so per-item indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else {
                    int progress = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String audioText = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                if (audioText != null && audioText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        audioText = "";
                    }
                } else {
                    audioText = getString(R.string.no_track);
                }

                setTrackTitle(audioText);
            } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
                // we don't handle this action
            } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so this counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request, then asks the user to open the system write-settings screen for this
     * package. The answer comes back in onActivityResult with SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                default:
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                    startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * After the write-settings screen, a parked request continues to the storage permission step,
     * and setSoundWithPermission parks it again. If the grant was not given, it is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case SETTINGS_REQUEST_CODE:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stream variant. The pending state is cleared first, so a save during the post no longer
     * records a fetch. An info identical to the object StreamInfo.empty() returns is treated like
     * null. Otherwise the title gets the song title after two line separators, and the status text
     * lists online or offline, current and unique listeners, peak, max and bitrate on separate
     * lines.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    StreamInfo streamInfo = StreamInfo.empty();
                    String shoutcast = "";
                    if (info != null && info != streamInfo) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = trackInfoTitle + separator + separator + info.getSongTitle();
                        // A non-zero info.status selects the online string.
                        shoutcast = new StringBuilder()
                                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(separator)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(separator)
                                .append(getString(R.string.metadata_bitrate, info.bitrate))
                                .toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so those rows are blanked and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Dialog 2's onPrepareDialog reads the fields set above, so they must be
                    // assigned before this call.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml "a",
     * uri "a" gives false and uri "b" gives true.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null && !html.equals(lastBadHtml))
            return true;
        return false;
    }

    /**
     * File variant: uses the fetched title, artist, album and year, or falls back to the item's
     * title with those rows blank when no metadata came back. The description always comes from
     * the item.
     */
    private void showTrackInfo(final TrackInfo info, final AudioItem item) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    if (info != null) {
                        trackInfoTitle = info.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                    }
                    // a file has no stream status; clear what an earlier stream left
                    trackInfoShoutcast = "";

                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * Asks the manager to LOAD the JSON file if it is no older than maxAge; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        // load manually
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257284.PlaylistManager.action.LOAD",
                null, this, Radio257284_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257284_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The SAVE intent carries only a file name, so the list to write is handed to the manager as
     * its current playlist before the service starts.
     */
    private void savePlaylistFile() {
        // save the file so it is faster to load
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257284.PlaylistManager.action.SAVE",
                null, this, Radio257284_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257284_playlist.json");
        Radio257284_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // true when the cache service has the file for this cache entry on disk
    private boolean isCacheFilePresent(String fileName) {
        // A missing cache service, or a null or empty file name, counts as absent without touching
        // the disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; doInBackground dereferences it, so
         * it has to be assigned before execute.
         */
        Radio257284 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // A null playlist or cache service leaves changed false, so onPostExecute does not
            // redraw.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per run and applied to every row.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another list playing, the placeholder from AudioItem.empty() stands in
                    // for the current item in the isSameAs test on each row.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so onStop's cancel ends it between
                    // rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // A cached flag is kept only while storage is enabled and the file
                            // exists. A DOWNLOADED entry without the flag gains it when the file
                            // is present, or drops back to NONE when it is not. Example: the file
                            // was deleted while the flag was set, so the flag is cleared and
                            // changed becomes true.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading again when downloads are
                                // allowed and the item is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // row is skipped and keeps its state.
                            if (isCurrentList && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only file and flag reconciliation runs, with the same rules
                    // as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed so the untyped AsyncTask can return it to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when something changed and the task was not cancelled, and only while
            // the list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
