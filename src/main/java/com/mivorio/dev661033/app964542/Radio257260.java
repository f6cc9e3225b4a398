/*
 * Displays a radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService whose local broadcasts update the title, time and button
 * state. The playlist is built straight from resource arrays, unless those arrays mark it as
 * expandable; in that case Radio257260_PlaylistManager loads, expands and saves it as a JSON file.
 * Results of that work come back as broadcasts to PlaylistManagerReceiver, which installs the new
 * playlist and reconciles it with the one the service holds. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters, so every connection lives
 * between those two calls. Track information dialogs and the ringtone, notification and alarm
 * actions chain through background tasks, dialogs and permission prompts, carrying their state in
 * instance fields until the user's answer arrives.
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
 * The activity is its own click listener for the transport buttons, and PlaylistAdapter calls it
 * back for item taps and for building each row's context menu.
 */
public class Radio257260 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request codes 1 to 3 also name the kind of sound being set: setRingtoneWithPermission and
     * onRequestPermissionsResult both map each code to the matching RingtoneManager type, so a
     * code passed into a permission request picks up the same kind when the answer comes back.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Used only for the system write-settings screen and checked in onActivityResult; its value
     * differs from codes 1 to 3, so that path never confuses it with a storage-permission request.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;

    /**
     * Dialog ids for showDialog and removeDialog: 2 shows the collected track details, and 3 is
     * the indeterminate progress dialog whose onPrepareDialog starts the metadata lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindPending is set as soon as
     * bindService is called, so onStart never issues a second bind while one is still outstanding;
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Consumed by refreshTrackList or by onServiceConnected, whichever first finds both a playlist
     * and a bound service, so auto-play runs once whatever order those two arrive in.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all;
     * refreshPending remembers that an expansion started before the menu existed, so the progress
     * action view can be expanded once the item is available.
     */
    private boolean needRefreshAction;
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Together these carry a pending ringtone request across dialogs, the settings screen and the
     * runtime permission prompt: the request code (1 to 3) and, despite its name, the playlist
     * index of the chosen track; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    /**
     * showingTrackInfo and the trackInfo fields below hold the details currently shown in the info
     * dialog, so onSaveInstanceState can store them and onPrepareDialog can refill a recreated
     * dialog after rotation.
     */
    boolean showingTrackInfo;
    int appNameRes = -1;
    private int toolbarColor;
    private PlayerType streamType = PlayerType.STREAM;
    private CacheLoader pendingDialog;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; it is captured on save and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a lookup is waiting to be started or is running; it is saved as a
     * Parcelable so the progress dialog can restart the lookup after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against an item's URI by hasNewBadHtml to decide whether a live stream's metadata
     * should be fetched; it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh launch; -1
     * means no explicit track was requested.
     */
    private int autoPlayTrack = -1;
    /**
     * Mirrors whatever setTrackTitle last showed, so the title survives recreation and the
     * receivers can compare against it.
     */
    private String statusText;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Both colours are replaced by applyThemeColor from onCreate before any control is tinted.
     */
    private int foregroundColor = -0x20000001;
    private int themeAccentColor = -0x20000001;
    /**
     * These flags gate which context-menu entries and share action exist; with the three sound
     * flags false, no ringtone, notification or alarm entry is added, and onContextItemSelected
     * also ignores those groups.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink; blinkTimer flips it on every tick.
     */
    private boolean timeBlinkOn = false;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity and consulted in isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the event name from the lower-cased type name, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257260_activity_title);
    }

    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The broadcast manager has to exist before onStart registers the receivers and before any
        // receiver is unregistered in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257260_activity_title);

        // The controls are inflated from a stub; with NO_ID as the inflated id, the inflated root
        // keeps whatever id its own layout gives it instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached, and every use is null-checked, so a
        // layout without one of them still works.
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

        // The recycler is required: it is used without a null check here and in many click and
        // broadcast paths.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name resource has not been resolved yet.
        if (appNameRes == -1) {
            // The resolved resource is later passed to AppInfo.getAppName to build the fallback
            // share text.
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // Restores the fields written by onSaveInstanceState under the same keys; a saved status
        // text is pushed back into the title view at once, so the title appears before the service
        // reconnects.
        boolean fromNotification = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            // These three flags let a recreated activity keep showing refresh progress and keep
            // the refresh item while the manager is still busy.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The explicit track extra is honoured only on a fresh launch; after recreation it is
            // forced to -1, so a rotation does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only start playing automatically on a fresh launch that did not come from the notification.
        autoPlayPending = savedInstanceState != null || fromNotification ? false : true;

        // When the playlist manager is idle the activity decides here how to get its playlist;
        // when it is busy, the result will reach PlaylistManagerReceiver once onStart has
        // registered it.
        if (!Radio257260_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio257260_track_types, R.array.Radio257260_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age passed to the loader is 86400000 ms, which is 24 hours, unless a
                // track info dialog is showing or a lookup is pending; in that case it is 0.
                loadPlaylist((!showingTrackInfo && trackInfoItem == null) ?
                    86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, with repeat off and the saved shuffle mode; its id is the class
                // name, which isSameAs comparisons elsewhere rely on.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257260/radio_playlist_964542_661033_257260";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Radio257260_track_files,
                        R.array.Radio257260_track_titles,
                        R.array.Radio257260_track_descriptions,
                        R.array.Radio257260_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();

                refreshTrackList();
            }
        }
        else {
            // On a fresh launch the flags are recomputed from the resources; on recreation they
            // were already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio257260_track_types,
                        R.array.Radio257260_track_files);
            }
            if (Radio257260_PlaylistManager.isExpanding(this)) {
                // updateRefreshAction defers the progress display through refreshPending if the
                // options menu has not been created yet.
                updateRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor derive the colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed on every start so a preference change made elsewhere takes effect when the
        // user returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !bindPending) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again; PLAYER_TYPE 3 is the same value this activity writes to the
            // service everywhere else.
            bindPending = true;
            Intent i = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so every onStart registers exactly once.
        if (audioReceiver == null) {
            IntentFilter f;
            f = new IntentFilter("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev661033.app964542.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, f);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter(SetRingtoneReceiver.BROADCAST_RINGTONE_SET);
            f.addAction(SetRingtoneReceiver.BROADCAST_ERROR);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, f);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, f);
            }
        }

        // On the very first start audioService is still null, so this does nothing;
        // onServiceConnected calls it again once the service arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is managed by the playlist manager and that manager
        // is neither saving nor expanding, so a save cannot overlap its own work.
        if (playlistExpandable && !Radio257260_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled before the services go away, because doInBackground reads
        // both playlist and service fields.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Detach our existing connection.
            unbindService(audioConnection);
            // Clearing bindPending together with serviceBound lets the next onStart bind again.
            serviceBound = false;
            bindPending = false;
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

        // Dropping these cached views makes the next update look them up again; a null
        // trackTitleView also lets refreshPlaybackUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The refresh action is collapsed and refreshPending cleared, so a stopped activity does
        // not resume showing progress on its own.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback does not post dialogs to a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position, playback state and current index are written on every pause, so
        // refreshTrackList can restore the scroll position on the next build.
        savePlayerState();
        configChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only managed playlists are refreshed on restart: a manager status of EXPANDED triggers a
        // fresh expansion, SAVED reloads the file with a 24-hour maximum age, and any other status
        // leaves things as they are.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio257260_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a lookup is outstanding, which lets onPrepareDialog
        // restart it after recreation.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is up and its view exists;
        // otherwise the previously stored value is saved unchanged.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, the share item is forced into the toolbar with its own icon; otherwise it
        // is removed from the menu entirely.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for managed playlists; if an expansion started before the
        // menu existed, its progress view is expanded now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                updateRefreshAction();
            }
        }
        else {
            // Nulling refreshItem makes later updateRefreshAction calls only record
            // refreshPending.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This item only ever shows a message; it never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // State is saved first so the list position survives; the expanded playlist later
                // arrives as PLAYLIST_EXPANDED and replaces the local one.
                savePlayerState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled  = true;
                break;

            // The shuffle items leave handled false, so after changing the mode the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a local playlist; without one the item goes to the
                // superclass instead.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent built from the service's own stop action
                    // and class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Share text comes first from the service's now-playing text and its current item's
            // shareable URI, then from the local playlist's current item, and finally falls back
            // to the app name.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no_track text is excluded, so a stopped player does not
                    // share it; with now-playing text "News" and a shareable URI U, the result is
                    // the listening_to string for "News", a space, then U.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // Append the current track's URI, if it is a link.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }

                // An empty result falls back to a listening_to message naming the app.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        if (handled) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Before playing, the service is handed this activity's playlist, and the play
                // intent carries the current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, prev and next go to the service;
            // otherwise only the local selection moves and the list is redrawn, and with no
            // playlist at all a message is shown.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
            // counts as OFF, so the first tap chooses ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Builds share text from an item: the title, then non-empty album, artist and year in brackets
     * and comma-separated, then a shareable URI; without a title, the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String comment = item.year;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useComment = comment != null && comment.length() > 0;
                // For example, title "T", album "A", no artist and year "Y" give "T (A, Y)"; only
                // artist "R" gives "T (R)"; none of the three gives just "T".
                if (useAlbum || useArtist || useComment) {
                    title += " (";
                    if (useAlbum) {
                        title += album;
                        if (useArtist) {
                            title += ", " + artist;
                        }
                        if (useComment) {
                            title += ", " + comment;
                        }
                    } else if (useArtist) {
                        title += artist;
                        if (useComment) {
                            title += ", " + comment;
                        }
                    } else if (useComment) {
                        title += comment;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Whatever was built, including an empty string, is wrapped in the listening_to format.
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as denied.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (code) {
            case REQUEST_NOTIFICATION:
                if (permissionGranted) {
                    // pendingPermissionType still holds the playlist index stored by
                    // setRingtoneWithPermission, and the request code chooses the sound type.
                    startSetRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_RINGTONE:
                if (permissionGranted) {
                    startSetRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_ALARM:
                if (permissionGranted) {
                    startSetRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including codes handed to the superclass.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the stored request only if permission
        // is now granted and both pending values are set; otherwise the pending state is dropped.
        if (requestCode == REQUEST_MODIFY_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for system settings, so writing is always
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Clearing the flag on OK or cancel stops onPrepareDialog
                                        // from refilling it and stops the dialog being treated as
                                        // open after recreation.
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).
                        create();

            case DIALOG_WAITING_FOR_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the task and clears the pending item; removing the
                // dialog makes the next showDialog create it again, so onPrepareDialog starts a
                // fresh lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                                }
                            }
                        });

                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional field shows its heading, divider and text only when it is non-empty, and
        // hides all three otherwise; the title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is reapplied in a posted runnable, after the
                        // view has laid out its new text; otherwise scrollTo would be clamped
                        // against the old content height.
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
            // Chooses the lookup: live streams query stream metadata, asset tracks read tags from
            // the bundled file, and other tracks read tags from their URI; each path ends in a
            // showTrackInfo call.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.type.isLiveStream()) {
                    // This is a remote stream: query its metadata.
                    if (hasNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfo(StreamInfo result) {
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result gives empty artist, album and year and a null name,
                            // which falls back to the item title; the description always comes
                            // from the item.
                            assetMetadataTaskDone(item, info != null ? info.artist : "", info != null ? info.album : "", info != null ? info.title : null, info != null ? info.year : "", item.description);
                        }

                        public void assetMetadataTaskDone(AudioItem request, String artist, String album, String name, String year, String description) {
                            // A name that is only whitespace is replaced by the item title too.
                            if (name == null || name.trim().isEmpty()) {
                                name = request.title;
                            }

                            showTrackInfo(request, artist, album, name, year, description);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
                        infoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            // The asset path is the playlist folder plus "/" plus the item URI
                            // when the folder is non-empty; for example, folder "f" and URI
                            // "a.mp3" open "f/a.mp3", and a null or empty folder opens "a.mp3".
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            String remainder = uri;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                remainder = playlistFolder + "/" + remainder;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(remainder);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The asset file for this track doesn't exist.
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                                        showTrackInfo(item, "", "", item.title, "", "");
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Look up metadata asynchronously.
                        RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(listener);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // With nothing pending, for example when the progress dialog was restored after
                // the lookup had already finished, the dialog is removed in a posted runnable that
                // runs after onPrepareDialog returns.
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * May be called from a task callback: the task fields are cleared at once, then a UI-thread
     * runnable closes the wait dialog, copies the details, resets the scroll offset and shows the
     * info dialog.
     */
    private void showTrackInfo(final AudioItem request, final String artist, final String album, final String name, final String year, final String description)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    trackInfoTitle = name;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(request.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml; a null URI always gives
     * false.
     */
    private boolean hasNewBadHtml(String uri) {
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats stream metadata for the info dialog; the task fields are cleared immediately and the
     * dialog work is posted to the UI thread.
     */
    private void showTrackInfo(final AudioItem request, final StreamInfo result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Code in this block will run inside the UI thread and can interact with UI objects (dialogs, etc).
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    // A null result, or the very StreamInfo.empty() instance, shows only the item
                    // title and no stream details.
                    if (result == null || result == StreamInfo.empty()) {
                        trackInfoTitle = request.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineBreak = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // A non-empty song title is added below the station title after two
                            // line separators.
                            trackInfoTitle = request.title + lineBreak + lineBreak + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = request.title;
                        }

                        // Five lines: online or offline (any non-zero status counts as online),
                        // current and unique listeners, peak, maximum, and bitrate; a status of 0
                        // gives the offline text.
                        trackInfoShoutcast = (getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineBreak +
                                (getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)) + lineBreak +
                                (getString(R.string.metadata_peak_listeners, result.peakListeners)) + lineBreak +
                                (getString(R.string.metadata_max_listeners, result.maxListeners)) + lineBreak +
                                (getString(R.string.metadata_bitrate, result.bitrate));
                    }
                    // Stream items have no tag fields, so artist, album and year are blanked, and
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = request.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(request.uri);
                }
            });
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The menu group id encodes the action and the item id carries the playlist position;
        // onContextItemSelected decodes both, and groups 1 to 4 and 6 are the ones added here.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, because a phone-less device has no ringtone
            // to set.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only a phone type of NONE
        // returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // Item id -1 cannot be a playlist position, so such items go straight to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a sound first needs system-settings write access: with it, the
                    // storage check runs at once; without it, the request code and index are
                    // stored and the user is sent to the settings screen.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, index);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM, index);
                    } else {
                        requestWriteSettings(REQUEST_ALARM, index);
                    }
                }
                break;

            case 4:
                // Builds share text for the chosen row, not for the playing track, and shows a
                // message when the playlist or item is missing.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (selectedItem.type.isLiveStream()) {
                            // Both branches store the item; showing the progress dialog then runs
                            // onPrepareDialog, which starts the right lookup.
                            this.trackInfoItem = selectedItem;
                        } else {
                            this.trackInfoItem = selectedItem;
                        }
                        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
                break;

            case 11:
                // Download the track, then play it automatically.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so two
                        // downloads of different tracks do not resolve to the same PendingIntent
                        // with the first one's extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The play intent carries the playlist id, the manager's action prefix, an
                        // optional title and a PendingIntent that reloads the playlist file, so
                        // the service can start the track once the download completes.
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio257260_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio257260_PlaylistManager.createLoadIntent(this, "Radio257260_playlist.json");
                        playIntent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent != null) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set is sent to the cache service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, intent);
                            } else {
                                Intent i = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", intent);
                                startService(i);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without auto-play, through the bound cache service if
                        // present, else by intent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen track.
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; auto-play is turned off first.
                if (audioService != null && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Reset the saved playback position.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // For the current track, the service position and cached progress are both
                    // reset; for any other track, only the cached progress is reset, and only when
                    // the cache service is bound; the list is redrawn only if one of these ran.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service, or falls back to a DELETE
                        // intent.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, even when its conditions skipped the action.
        return true;
    }

    private void showPermissionDialog(String text, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    private void requestWriteSettings(final int requestCode, final int index) {
        // The pending values are stored before the dialog so onActivityResult can resume once the
        // user returns from the settings screen.
        pendingRequestCode = requestCode;
        pendingPermissionType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system write-settings page for this package; the answer
                            // comes back to onActivityResult with REQUEST_MODIFY_SETTINGS.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));
                            startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                            break;
                    }
                }
            },

            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
            });
    }

    private void setRingtoneWithPermission(final int requestCode, final int index) {
        // Second gate before setting a sound: external storage write permission.
        pendingRequestCode = requestCode;
        pendingPermissionType = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog asks first, and OK requests the
            // permission under pendingRequestCode, so onRequestPermissionsResult maps it back to
            // the same sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio257260.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingPermissionType = -1;
                                    break;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                        }
                    });
                // Both request paths return with the pending values still set;
                // onRequestPermissionsResult uses them and then clears them.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // With permission already granted, the sound is set immediately and the pending state
        // cleared.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /* Save the selected track item as a ringtone, notification or alarm sound. */
    private void startSetRingtone(int index, int ringtoneType) {
        // Needs mounted external storage and a valid index; live streams cannot be set, and a
        // ringtone also needs telephony; otherwise the item, folder and type go to
        // SetRingtoneService, whose result comes back as a broadcast to SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                } else {
                    selectedItem = null;
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Names the sound type for messages; any type other than ringtone, notification or alarm
        // throws IllegalArgumentException.
        int typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeName);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to the local playlist, to the service's playlist if one is bound,
        // and to preferences as the enum name, so getPlaylistMode returns it next time; commit
        // writes synchronously.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // As with shuffle, but the service is updated through its own setter and the key is
        // REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so repeated taps update the same toast instead of creating a
            // new one each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAppPreferences();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name must match an enum constant, since valueOf throws otherwise; with nothing
        // stored, the mode comes from the local playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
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

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the JSON file if it is no older than maxAge; the outcome
        // arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
        Intent i = new Intent("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.action.LOAD", null, this, Radio257260_PlaylistManager.class);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257260_playlist.json");
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257260_PlaylistManager.class);
        // The seed playlist has the same settings as the one built in onCreate, and reaches the
        // manager through its static setter rather than through the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257260/radio_playlist_964542_661033_257260";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio257260_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio257260_track_files);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio257260_track_titles);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio257260_track_descriptions);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio257260_track_types);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257260_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save again.
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        updateRefreshAction();
    }

    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.action.SAVE", null, this, Radio257260_PlaylistManager.class);
        i.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257260_playlist.json");
        // The playlist reaches the manager through the same static slot used for expansion, so it
        // has to be set before the save intent is sent.
        Radio257260_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void savePlayerState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            // These keys go to the activity's own preferences, not the shared file used for the
            // shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, which keeps the list's
        // scroll state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio257260));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit track is consumed whether or not it plays; the check reads as isStopped,
            // or paused on another playlist, so a paused service on this same playlist is left
            // alone.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without an explicit track, auto-play starts track 0 only on a fresh launch;
                // autoPlayPending stays set until a service is available.
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void setCurrentTime(String s) {
        // The view is looked up lazily because the controls are inflated from a stub.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * While paused, each tick flips the time's visibility to make it blink; the Playing, Preparing
     * and Stopped handlers stop the timer and force the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Events are ignored unless the service currently holds this playlist.
            if (!isPlayingThisPlaylist()) {
                // Ignore events from other playlists
                return;
            }

            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // any other string.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);

                switch (ps)
                {
                    case Playing:
                        // Playing refreshes the title and time, and starts the once-a-second
                        // progress updates through refreshPlaybackUi.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing shows the new title and resets the progress to 0:00 before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stopped player blanks the title unless it is already the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the rows can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);

                if (seekBar != null) {
                    // The time text is updated even when the seek bar is missing.
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a real title that arrives while
                // the service is stopped and a real title is already showing is blanked.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Playback errors are shown in place of the title.
                    setTrackTitle(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before playlist is replaced, so the comparison is
                // against the previous local playlist: the service is handed the new one only if
                // it had none or held that same playlist.
                boolean updateService =
                    audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio257260_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded playlist always starts with repeat off and the saved shuffle mode,
                    // then is synchronised with the player, shown, and saved back.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlayer(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file falls back to a full expansion from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded playlist, except it is not saved, because the
                // expand request already asked the manager to save.
                boolean updateService =
                    audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio257260_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlayer(playlist);
                    refreshTrackList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev661033.app964542.Radio257260.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error needs a UI change, namely hiding the refresh progress.
                    PlaylistStatus pl = PlaylistStatus.valueOf(status);
                    switch (pl) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * These actions are also used by onStart to build this receiver's filter.
         */
        private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET";
        private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app964542.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BROADCAST_RINGTONE_SET.equals(action)) {
            }
            else if (BROADCAST_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Keeps the service's current track when a reloaded playlist replaces the one it holds, then
     * gives the new playlist to the service.
     */
    private void synchronizePlayer(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                // When the old playlist does not match but has a different identity, the method
                // returns without touching the service.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // The old current index is kept only while it still points at the service's
                    // current item; otherwise the new playlist is searched by item, then by URI.
                    // For example, index -1 with the service playing X, found at position 2 in the
                    // new list, gives 2.
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            oldIndex = newPlaylist.indexOf(newItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(newItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }

                    // An index that is not valid in the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }

                // The new playlist takes over the service's playback state, so savePlayerState
                // stores what the player is really doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both exist and the service's playlist has the same identity as the local
        // one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void applyThemeColor(int newColor) {
        // With -1, the foreground colour comes from the toolbar theme's primary colour, and keeps
        // its previous value if no theme is set; the accent falls back to the foreground colour.
        if (newColor == -1) {
            int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, themeId));
            }
        }
        else {
            foregroundColor = newColor;
        }

        themeAccentColor = foregroundColor;
        int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeId), foregroundColor);
        }

        // Only the play, pause and stop buttons and the two text views are tinted.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView)findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(foregroundColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(foregroundColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String s) {
        // statusText is recorded even when no view is found, so saved state and the receivers
        // still see the latest title.
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local index moves first, and the item is read through the adapter; without an
            // adapter item or a service, only the selection changes.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
            startService(i);

            // Clearing the cached view makes refreshPlaybackUi reload the title from the service.
            trackTitleView = null;

            // When not bound yet, the play intent is also used to bind, and the UI refresh then
            // happens in onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void updatePlayPauseButtons(boolean start) {
        // The pause button shows only when start is true and the service holds this playlist; in
        // every other case the play button shows.
        boolean isPlaying = start && isPlayingThisPlaylist();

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

    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when no title view is cached, so a
                // title restored from saved state is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();

                String pos;
                // A position of -1 means unknown and is shown as 0:00.
                if (seekPosition != -1) {
                    pos = TimeFormatter.format(seekPosition);
                } else {
                    pos = "0:00";
                }
                setCurrentTime(pos);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // While playing, progressRunnable is started one second later and then
                        // reschedules itself.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Updates the seek bar and the elapsed time once per second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTime("0:00");
                    }
                    // The next update is scheduled only while the service is playing, so the chain
                    // ends by itself on pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        setCurrentTime(TimeFormatter.format(curPos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar, the chain is carried on the time view instead.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void updateRefreshAction() {
        if (refreshItem != null) {
            // The refresh item's action view serves as the progress indicator; if the menu does
            // not exist yet, only refreshPending is set, and onCreateOptionsMenu applies it later.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // wait for later
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // refreshPending is cleared even without a menu item, so a later menu creation does not
        // show stale progress.
        refreshPending = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A colour of -1 leaves the controls' background as it is; the text colour still goes to
        // applyThemeColor, where -1 means the theme default.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's serviceRef, and the UI is refreshed
            // at once; a paused service on this playlist restarts the blink.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no tracks receives this playlist; one holding the same playlist
                // is adopted instead, so the activity and the service share one instance and its
                // current index.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(audioPlaylist)) {
                    // Use the service's copy of the same playlist.
                    playlist = audioPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // This mirrors the auto-play rules in refreshTrackList for the case where the
                // playlist was ready before the service connected.
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The same auto-play rules as refreshTrackList apply here, but both flags are
                // cleared in either branch.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private SharedPreferences getAppPreferences() {
        // One shared preference file holds the shuffle and repeat modes, separate from the
        // activity-scoped preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // On connect, the cache service switches to the general cache file and prefetches this
            // activity's cache file.
            cacheService.switchCache("audio_cache.dat");
            cacheService.prefetchCache("Radio257260_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingDialog is dropped together with the connection.
            pendingDialog = null;
        }
    };

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // the path the cache service reports.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Brings the cache service's flags and states into line with the files on disk and with the
     * player, off the UI thread; onPostExecute redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean updateCacheFlags = CacheSettings.isCacheEnabled();
                // Both settings are read once per run; with caching disabled, every cached flag is
                // cleared and every downloaded state is reset.
                boolean startQueuedAudioDownloads = CacheSettings.isDownloadEnabled();

                if (audioService != null) {
                    // Identify the item the player is using so only its state is updated.
                    boolean hasCurrentItem = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, and
                    // hasCurrentItem keeps every row from counting as current.
                    AudioItem possibleCurrentItem = hasCurrentItem ? audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel ends the
                    // scan early.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(possibleCurrentItem);

                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A flagged entry whose file is gone, or whose caching is
                                    // disabled, loses its flag.
                                    if (!(updateCacheFlags && cacheFileExists(cacheItem.fileName))) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged DOWNLOADED entry is flagged if its file exists
                                    // and caching is enabled, and reset to NONE otherwise.
                                    if (updateCacheFlags && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cs = cacheItem.state;
                                // Queued downloads start only when downloads are enabled; a stale
                                // PLAYING or STREAMING state on a row that is not the player's
                                // current track becomes STOPPED.
                                if (startQueuedAudioDownloads && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                }
                                else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                        && (!hasCurrentItem || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's current item takes STREAMING, PLAYING or PAUSED from
                            // the service, whether or not it was downloaded.
                            if (hasCurrentItem && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the cache flags are reconciled; playback states are
                    // left untouched.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (updateCacheFlags && cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (updateCacheFlags && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed as the task's result for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // A cancelled task, or a run that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
