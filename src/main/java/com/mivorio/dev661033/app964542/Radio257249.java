/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and hands playback to a bound AudioService. Loading, expanding and saving go to
 * Radio257249_PlaylistManager as started-service intents, with the playlist passed through its
 * static current-playlist slot. The results come back as local broadcasts to
 * PlaylistManagerReceiver, which replaces the shared playlist field and syncs it with the service.
 * AudioServiceReceiver turns the service's state, position and now-playing broadcasts into button
 * visibility, a blinking elapsed time while paused, and the title text. onStart binds the service
 * and registers the receivers, and onStop undoes both, so the playlist, audioService and cached
 * view fields are shared across these callbacks. Context menu groups choose ringtone, share,
 * track-info and cache actions, and track info uses a progress dialog (id 3) that leads to a
 * result dialog (id 2).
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
 * The adapter gets this activity as its item-click and context-menu listener, and the control
 * buttons get it as their click listener, so every row and button action ends up in one of the
 * handlers below.
 */
public class Radio257249 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * A single checker is shared by all instances; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * These six strings are the text the track info dialog (id 2) shows. showTrackInfo or a
     * metadata callback fills them, onPrepareDialog reads them, and they go through the instance
     * state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be up. Its OK button and cancel clear it, and
     * onPrepareDialog only fills the dialog while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while the progress dialog shows. It is saved as the
     * parcelable "GettingTrackInfo", and a restored value makes onCreate load the playlist with a
     * max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The scroll offset of the description scroll view. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog posts a scroll back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The fetch that is running, if any. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and set back to null whenever a result or a cancel is handled.
     */
    TrackInfoTask metadataTask;
    /**
     * isNewHtml compares against this value, and it is saved and restored under "LastBad7Html". It
     * is volatile so that a write from another thread is seen.
     */
    volatile String lastHtml;
    /**
     * The inflated content of the track info dialog, replaced each time onCreateDialog builds that
     * dialog.
     */
    private View trackInfoView;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A request to play track 0 once both the playlist and the service are ready. Whichever of the
     * service connection and refreshPlaylistView sees both first uses it and clears it.
     */
    private boolean autoPlayPending;
    /**
     * The refresh action item, kept only while refreshNeeded is true. refreshProgressActive
     * remembers a spinner request made before the menu existed, and refreshNeeded decides whether
     * the item stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshProgressActive;
    private boolean refreshNeeded;
    /**
     * -1 until onCreate resolves the app name resource. The share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int appNameRes = -1;
    /**
     * The permission request code (1 ringtone, 2 notification, 3 alarm) and the playlist index,
     * carried across the permission dialogs and the settings screen. Both fields are -1 when
     * nothing is pending.
     */
    private int pendingPermRequest = -1;
    private int pendingPermType = -1;
    /**
     * The last text given to setTrackTitle. It is kept even when the view is missing so it can be
     * saved and restored, and it is compared with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * The default ARGB colour is white with alpha 0xdf (223 of 255). applyToolbarColor replaces
     * both values.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarAccent = 0xdfffffff;
    private int controlsBackgroundColor;
    /**
     * These flags decide which context menu entries are added and acted on. With the starting
     * values, the ringtone, notification and alarm entries stay out of the menu and only share is
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * The current phase of the blinking elapsed time, flipped on each blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Posts the dialog updates from fetch callbacks back to the looper of the thread that created
     * the activity.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound is set by the connection callback. serviceBinding is set as soon as bindService
     * is called, so onStart does not bind a second time before the first connection arrives.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Carries broadcasts inside this process. It is created in onCreate and must exist before
     * onStart registers the receivers.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * True when the playlist comes from the manager's load and expand flow rather than being built
     * straight from the resource arrays. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The track index from the launch extra "AutoPlayTrack", read only on a fresh start. -1 means
     * none. It takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private CacheLoader dialogTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The intent carries only the file name, so the playlist is handed over through the manager's
     * static setter first. The setter must be called before startService for the save to see this
     * playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257249.PlaylistManager.action.SAVE", null, this, Radio257249_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257249_playlist.json");

        Radio257249_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect, the service instance is taken from the binder's serviceRef. The service first
     * switches to "audio_cache.dat" and then prefetches this screen's own cache file. On
     * disconnect, the bound flag and dialogTask are cleared.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Radio257249_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            dialogTask = null;
        }
    };

    /**
     * The button pair swaps on one rule: pause is shown and play hidden only when the argument is
     * true and the service is on this screen's playlist. Otherwise play is shown and pause is
     * hidden. For example, if another screen's playlist is playing, the play button stays visible
     * here. The buttons are looked up once and then cached.
     */
    private void updateControlVisibility(boolean isPlaying) {
        boolean showPlayButton = isPlaying && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPlayButton)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPlayButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * On connect, the service instance is taken, the UI is refreshed, and the blink restarts if
     * our playlist is paused. Then the playlists are reconciled and any pending auto-play is
     * started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null)
                    {
                        blinkHelper.start();
                    }
                }
            }

            // If the service has no playlist, ours is given to it. If the service already holds an
            // equal list, its instance is adopted so that the adapter shows the service's current
            // index and state. Both paths set the same player type value used by the other
            // hand-offs here and turn service auto-play off.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Auto-play only happens when the service is stopped, or when it is paused on a
                // different playlist. For example, if our own playlist is paused, no auto-play
                // happens and resuming is left to the user.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent wins over the pending play of track 0. Both
                // flags are cleared whether or not playback started, so auto-play is tried at most
                // once.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. The audioService reference is kept until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Each tick of the timer alternates the elapsed-time view between hidden and shown. Because
     * blinkOn starts false, the first tick hides it. The tick interval is set inside BlinkTimer.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable() {

                @Override
                public void run() {
                    if (timeCurrentView != null)
                    {
                        if (blinkOn) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    /**
     * Builds the share text for a playlist item. A title is followed by whichever of artist, album
     * and year are non-empty, inside brackets and separated by commas, and then by a shareable uri
     * after a space. For example, title "Song", artist "A", no album and year "1999" give "Song
     * (A, 1999)". Without a title, the uri alone is used. A null item gives "". The result is
     * wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean wantComma;
                String artist = item.artist;
                boolean haveArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean haveAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    wantComma = false;
                    if (haveArtist) {
                        title += artist;
                        wantComma = true;
                    }
                    if (haveAlbum) {
                        if (wantComma) {
                            title += ", ";
                        }
                        title += album;
                        wantComma = true;
                    }
                    if (haveYear) {
                        if (wantComma) {
                            title += ", ";
                        }
                        title += year;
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
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The code and index are stored first so that the dialog buttons and
     * onRequestPermissionsResult can find them. If the permission is missing and a rationale
     * should be shown, an OK/Cancel dialog asks first. OK requests the permission with the stored
     * code, and any other outcome clears the pending pair. Otherwise the permission is requested
     * directly. If it is already granted, the action runs right away.
     */
    private void ensureStoragePermission(int requestCode, final int index)
    {
        pendingPermRequest = requestCode;
        pendingPermType = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermRequest = -1;
                                        pendingPermType = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio257249.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;

                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Request codes 1 to 3 match context menu groups 1 to 3 and map to the ringtone,
            // notification and alarm types. Any other code does nothing. The pending pair is then
            // cleared because nothing is waiting for a result.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    /**
     * maxAge is passed through to the manager. onCreate passes 0 while track info is being
     * restored and one day otherwise, and onRestart passes one day. The outcome arrives at
     * PlaylistManagerReceiver as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257249.PlaylistManager.action.LOAD", null, this, Radio257249_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257249_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from fetch callbacks. The task and pending item are cleared at once, and the dialog
     * swap is posted so it runs on the handler's looper. With no info, or with the
     * StreamInfo.empty() instance (checked by identity), only the item title is used. Otherwise
     * the song title goes under the item title after two line separators, and the status text
     * lists online state, listeners, peak, max and bitrate, one per line. Artist, album and year
     * are blanked so their rows hide.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String description;
                    String status;
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        description = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        status += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        status += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        status += nl + getString(R.string.metadata_bitrate, info.bitrate);
                        description = status;
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener is set on both buttons and tells them apart by the which value. Back or a
     * touch outside the dialog goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, final DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, handler)
                        .setNegativeButton(android.R.string.cancel, handler)
                        .setOnCancelListener(onCancelListener)
                        .create();
        dialog.show();
    }

    /**
     * Returns true only for a non-null value that differs from lastHtml. For example, with
     * lastHtml null, "x" gives true and null gives false.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = false;
        if (html != null && !html.equals(lastHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

/**
 * Context menu which works in a RecyclerView
 */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu group id is the action and the item id is the playlist index;
        // onContextItemSelected reads both back. An invalid index adds nothing. The track info
        // entry (group 6) needs a non-null item. The ringtone entry also needs a phone type other
        // than NONE.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, an item at the index, not a
     * live stream, and telephony when the type is ringtone. Each failure shows a long toast and
     * stops. On success, the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {

        String state = Environment.getExternalStorageState();
        boolean isStorageMounted = Environment.MEDIA_MOUNTED.equals(state);
        if (isStorageMounted) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * After the superclass's delayed ad work, the content ad is loaded into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio257249_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getRingtoneTypeName(final int ringtoneType) {

        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * A negative position, such as -1, is ignored. Any other position starts playback through
     * playTrack.
     */
    @Override
    public void onItemClick(int position) {

        if (position >= 0) {
            playTrack(position);
            getBroadcastEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One Toast object is created on first use and reused with new text. A null or empty message
     * shows nothing.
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
     * An argument of -1 means use the primary colour of the toolbar_theme attribute, when that
     * attribute is set. Otherwise the argument itself is used. The accent is then derived from the
     * same theme and the chosen colour. The play, pause and stop icons are tinted with SRC_IN,
     * which keeps each icon's shape and replaces its colour, and the title and time text take the
     * colour too. The views are looked up into locals, so the cached button fields are not filled
     * here.
     */
    private void applyToolbarColor(int swatchTextColor) {
        if (swatchTextColor == -1)
        {
            int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, theme));
            }
        }
        else
        {
            themeColor = swatchTextColor;
        }
        toolbarAccent = themeColor;
        int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, theme), themeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }


    /**
     * The code and index are stored before the dialog. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there. Cancel,
     * back or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingPermRequest = requestCode;
        pendingPermType = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:

                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev661033.app964542"));

                                startActivityForResult(intent, 50);

                                break;

                            default:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity exited

        if (requestCode == 50)
        {
            // After the write-settings screen, a still-pending request moves on to the storage
            // permission step. A ringtone request therefore runs write settings, then storage
            // permission, then setAsRingtone. If settings still can't be written, the pending pair
            // is cleared.
            if (canWriteSettings())
            {
                if (pendingPermRequest != -1 && pendingPermType != -1)
                {
                    ensureStoragePermission(pendingPermRequest, pendingPermType);
                }
            }
            else
            {
                // Permission denied
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) there is no such runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a phone type of NONE counts as no telephony. A null TelephonyManager is treated as
     * having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * The view is looked up once and cached. onStop does not reset this cache.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The playlist's current index is set first, then the adapter must have an item at that index.
     * Nothing starts when there is no item or no service, although the index has still moved. The
     * play intent carries the index and is both started and, if needed, bound. Setting
     * trackTitleView to null makes the null check in refreshPlaybackUi rewrite the title from the
     * service.
     */
    private void playTrack(int index) {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null)
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playintent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", index);
                startService(playintent);
                trackTitleView = null;
                // When not yet bound, the bind callback refreshes the UI later. When already
                // bound, the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playintent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives into onSaveInstanceState
     * even when the view is absent.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The mode is applied to the service and to the local playlist, then stored by name under
     * REPEAT_MODE with a synchronous commit. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * The local playlist and the service's playlist can be different objects, so both get the
     * mode. The name is stored under PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String getBroadcastEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Every broadcast is dropped unless the service is on this screen's playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                // This isn't our playlist
                return;
            }

            if ("com.mivorio.dev661033.app964542.broadcast.STATE_CHANGED".equals(action)) {
                String stateTest = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.STATE");
                intent.getIntExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant. valueOf
                // throws IllegalArgumentException for any other name and NullPointerException when
                // the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateTest);
                switch (state) {
                    // The elapsed time blinks on pause, and stops blinking while preparing,
                    // playing and stopped.
                    case Preparing:
                        // Preparing: the title comes from the service, pause is shown, the blink
                        // stops with the time visible, and the seek bar and time are reset to the
                        // start.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Playing: refreshPlaybackUi schedules the one-second progress updater and
                    // stops the blink so the time stays visible.
                    case Playing:
                        refreshPlaybackUi();
                        updateControlVisibility(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: the play button comes back and the elapsed time starts blinking.
                    case Paused:
                        updateControlVisibility(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    // Stopped: the seek bar is looked up here if it isn't cached yet, and position
                    // and time are reset. The title is blanked unless it is the no_track text. For
                    // example, "Song" becomes "" while the no_track text stays.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlVisibility(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after any state change so each row shows the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. The seek bar is moved only when one is cached,
                // but the time text is set in both branches.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev661033.app964542.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev661033.app964542.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text is blanked when the service is
                // stopped and the shown title isn't no_track, which keeps a stopped player's title
                // empty. For example, "Song" arriving after a stop gives "".
                String track = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.NOW_PLAYING_TEXT");
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        track = "";
                    }
                }

                setTrackTitle(track);

            } else if ("com.mivorio.dev661033.app964542.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev661033.app964542.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title. A null message leaves it as it is.
                String message = intent.getStringExtra("com.mivorio.dev661033.app964542.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preference file. The list scroll position and
     * playback state go to the per-activity getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev661033.app964542.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name comes first, and valueOf throws if the stored name isn't a ShuffleMode
     * constant. With nothing stored, the mode falls back to the playlist's, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Each run copies the service position into the seek bar and time text, showing "0:00" when
     * the position is -1. It reposts itself 1000 ms later only while the service is playing, so
     * the loop ends on its own once playback stops.
     */
    private Runnable progressUpdater =
            new Runnable() {

                @Override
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
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        } else {
                            int position = audioService.getPosition();
                            if (position != -1) {
                                setTimeText(TimeFormatter.format(position));
                            } else {
                                setTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                timeCurrentView.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. If the service has no playlist, the new
        // list is handed over directly. Otherwise the service's list is checked against the
        // playlist field, which callers have already set to newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // If the service's list doesn't match, the hand-over continues only when it is the
                // same playlist. Otherwise the method returns and the service keeps its own list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is still the service's current
                    // item. Otherwise the current item is looked up in the new list, first by item
                    // and then by uri. For example, if index 4 now holds a different item and the
                    // current item is found at 2, the new list's current index becomes 2. An
                    // invalid result leaves the new list's index alone.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        // We need to find the index
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Look for the Uri
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports what the service is doing,
                // and then the list is given to the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's results. Loaded and expanded lists replace the playlist field, get
     * repeat OFF and the stored shuffle mode, are synced with the service and redrawn. Only a
     * loaded list is saved again. Not-loaded leads to an expand. An ERROR only acts for
     * ERROR_EXPANDING, where it hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app964542.Radio257249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist must be computed from the old playlist field before it is replaced
                // below. It is true only when a service exists, so the later setPlaylist call on
                // the service can't hit null.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257249_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After a load, the controls are refreshed, and the blink is resumed if our
                    // playlist is paused in the service.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app964542.Radio257249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev661033.app964542.Radio257249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        samePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio257249_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no expanded list was available.
                hideRefreshProgress();
            } else if ("com.mivorio.dev661033.app964542.Radio257249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev661033.app964542.Radio257249.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * An expander with the screen's path, the modes and the class name as id is built, then
     * published through the manager's static slot before EXPAND starts. The intent passes the four
     * resource array ids and asks the manager to save after expanding. The local variable shadows
     * the field, so the screen keeps its old list until the expanded broadcast arrives. The
     * refresh spinner is shown last.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app964542.Radio257249.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio257249_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio257249/radio_playlist_964542_661033_257249";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist playlist = expander.build();
        Radio257249_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257249_track_files);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257249_track_titles);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257249_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257249_track_types);
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.FILENAME", "Radio257249_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app964542.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners. Later calls
     * only swap the adapter's playlist. Then it scrolls to the listIndex that savePlaybackState
     * stored, or to 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio257249));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Uses the same auto-play rule as the service connection callback. Whichever of playlist
        // load and service bind finishes last starts playback, and the flags are cleared so it
        // happens once.
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * When the menu item exists, its action view is expanded to show progress and the deferred
     * flag is cleared. Otherwise the flag is set so onCreateOptionsMenu runs this again once the
     * item exists. The flag is also saved as "StartProgressWhenActionReady".
     */
    private void updateRefreshItem() {
        // Refresh in progress
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgressActive = false;
        }
        else
        {
            refreshProgressActive = true;
        }
    }

    /**
     * Collapses the action view if the item exists and clears the deferred request in either case.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Acts only while the service is on this playlist. The title is rewritten only when the cached
     * title view is null, which is the case after playTrack and onStop. A position of -1 shows
     * "0:00". While playing, the one-second updater is posted.
     */
    private void refreshPlaybackUi() {
        // Get the last known position from the service
        if (audioService != null && isPlayingPlaylist())
        {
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
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * Runs only when the layout manager exists. The first completely visible row is stored, with 0
     * in place of -1 (no such row). The playlist's state name and current index are stored too,
     * all in the per-activity preference file that refreshPlaylistView reads.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
        // Remember the scroll index
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
        }
    }

    /**
     * The common gate for acting on the service: both objects must exist and the service's
     * playlist must be the same as ours.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Reconciles each playlist item's cache record with what is on disk and with the service's
     * current playback. doInBackground runs off the UI thread, and the activity field must be set
     * before execute because there is no constructor.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio257249 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemChanged = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // For another screen's playlist, the comparison uses AudioItem.empty() in
                    // place of the service's current item.
                    if (isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    // Mark internally cached items
                    int count = currentPlaylist.size();
                    // isCancelled is checked before each item so that a cancel from onStop ends
                    // the loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached record stays flagged only when auto-cache is on and its
                                // named file exists in the cache path. Otherwise the flag is
                                // cleared. For example, with auto-cache off, every cached flag is
                                // cleared.
                                if (cacheItem.cached) {
                                    boolean downloaded = false;
                                    if (autoCache 
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null 
                                            && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        if (new File(path).exists()) {
                                            downloaded = true;
                                        }
                                    }
                                    if (!downloaded) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = false;
                                    if (autoCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null 
                                            && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        if (new File(path).exists()) {
                                            downloaded = true;
                                        }
                                    }
                                    if (downloaded) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // With auto-download on, a queued download is restarted, but
                                    // only for downloadable items that aren't live streams.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Restart any queued downloads
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record marked playing or streaming is reset to STOPPED
                                    // unless it is the service's current item on this playlist.
                                    if (!(isSamePlaylist && itemIsCurrent)) {
                                        // This isn't the current track so it can't be playing
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }
                            // The service's current item on this playlist gets its live status:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the record unchanged.
                            if (isSamePlaylist && itemIsCurrent) {
                                // Get the current status for this item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Mark internally cached items
                    int count = currentPlaylist.size();
                    // Without a bound audio service, only the disk checks run. There are no queue
                    // restarts and no playback status updates.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean downloaded = false;
                                    if (autoCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null 
                                            && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        if (new File(path).exists()) {
                                            downloaded = true;
                                        }
                                    }
                                    if (!downloaded) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = false;
                                    if (autoCache
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null 
                                            && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        if (new File(path).exists()) {
                                            downloaded = true;
                                        }
                                    }
                                    if (downloaded) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(itemChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, so the adapter can be notified here. The redraw
            // happens only when something changed and the task wasn't cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                // Refresh the list
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Play gives our playlist to the service and starts at the playlist's current index, or 0
        // without a playlist. Pause and stop go to whatever the service is playing. Previous and
        // next go to the service only when it is on our list. Otherwise they move the local index
        // and redraw without playing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playintent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playintent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                    startService(playintent);
                    getBroadcastEventName();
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
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS, back to OFF, and a missing playlist counts as OFF. Each change shows
                // a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the playlist index and the group id is the action, as set by
        // onCreateItemContextMenu. An id of -1 falls through to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            AudioItem trackItem;
            Intent playintent;
            switch (item.getGroupId()) {

                case 1:
                    // For groups 1 to 3, the write-settings grant is checked before the storage
                    // permission. Each group reports the event handled even when its allowed flag
                    // is false.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;

                case 4:
                    // Share sends the item's now-playing text as plain text through ACTION_SEND.
                    // The app-name fallback is used when that text is empty.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem clicked = playlist.getItem(position);
                            if (clicked != null) {
                                String nowPlaying = buildNowPlayingText(clicked);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
                    return true;

                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            // Storing the item before showDialog(3) matters: onPrepareDialog for
                            // the progress dialog reads pendingItem to start the fetch.
                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    return true;

                case 11:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null
                                && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {
                            // Download then play. A PendingIntent for the play action carries the
                            // index, the player type, the playlist id, the manager prefix and the
                            // title, along with a second PendingIntent that loads this screen's
                            // playlist file. Both get request codes from IdGenerator. The play
                            // PendingIntent goes to the bound cache service with the download
                            // request, or into a DOWNLOAD intent with AUTOPLAY set when no cache
                            // service is bound.
                            int requestCode = IdGenerator.next();

                            Playlist trackList = playlist;
                            String title = trackItem.title;
                            Intent intent = new Intent("com.mivorio.dev661033.app964542.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
                            if (trackList != null) {
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_ID", trackList.id);
                            }
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_MANAGER_PREFIX", Radio257249_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev661033.app964542.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio257249_PlaylistManager.createLoadIntent(this, "Radio257249_playlist.json");
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(trackItem.uri, false, true, playIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                // If no play PendingIntent could be made, a toast is shown and
                                // nothing is queued.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getBroadcastEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;

                case 12:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null
                                && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {
                            // Download only, for downloadable items that aren't live streams, with
                            // AUTOPLAY false on the intent fallback.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev661033.app964542.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;

                case 13:
                    // A cancel needs the bound cache service and does nothing without it.
                    if (playlist != null && audioCacheService != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    return true;

                case 14:
                case 15:
                    playTrack(position);
                    getBroadcastEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause, stop and reset act only when the service is on our playlist and the index
                // is its current track, so they never disturb another screen's playback.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (samePlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            playintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playintent);
                        }
                    }
                    return true;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (samePlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            playintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playintent);
                        }
                    }
                    return true;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        // When the service is on our list at this index, its position is reset
                        // along with the cached progress. Otherwise only the cached progress is
                        // reset, and only if the cache service is bound. Rows are redrawn only
                        // when something was reset.
                        if (samePlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        }
                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                case 19:
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Deletes through the bound cache service, or through a DELETE intent
                            // when it isn't bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev661033.app964542.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev661033.app964542.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The share item is pinned to the bar with its icon, or removed when sharing is hidden. The
     * refresh item is kept and captured only when refreshNeeded is true, and a spinner requested
     * before the menu existed is shown now. The superclass's three-argument overload finishes the
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive)
            {
                updateRefreshItem();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding so that refreshPlaylistView can
                // restore it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getBroadcastEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle items set the mode but report unhandled, so the superclass also sees
            // them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Each repeat item is handled only when there is a playlist. Without one, it goes to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String nowPlaying = "";
                // With a track in the service, the text is the service's now-playing title (unless
                // it is no_track) plus a shareable uri. Otherwise it is built from the playlist's
                // current item. If that is empty, it falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    // Share the currently playing track
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }

                } else {
                    // Share the current track information
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Anything still unhandled goes to the superclass, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match ensureStoragePermission. The index comes from pendingPermType stored
        // earlier. The pending pair is cleared after every result, including codes passed to the
        // superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    @Override
    protected void onDestroy() {
        // Cancel any pending track info request
        if (metadataTask != null) {
            // cancel(true) lets the running fetch be interrupted. The service reference is dropped
            // here, while unbinding is done in onStop.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll and playback state are saved each time the screen leaves the foreground.
        savePlaybackState();
        configRetained = false;
    }

    /**
     * For the track info dialog, each of the five sections is hidden entirely (heading, line and
     * text) when its text is null or empty, and shown otherwise. For the progress dialog,
     * pendingItem picks how info is fetched. A live stream is queried only when isNewHtml accepts
     * its uri; otherwise it shows empty info. A file is read from the app's assets or fetched
     * remotely. With no item, the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String text = trackInfoTitle;
                        // A missing or empty title shows the track_has_no_title text.
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        title.setText(text);
                    }
                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String text = trackInfoArtist;
                    if (text == null || text.length() == 0) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(text);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    text = trackInfoAlbum;
                    if (text == null || text.length() == 0) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(text);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    text = trackInfoYear;
                    if (text == null || text.length() == 0) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(text);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    text = trackInfoShoutcast;
                    if (text == null || text.length() == 0) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(text);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    text = trackInfoDescription;
                    if (text == null || text.length() == 0) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(text);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text is laid
                            // out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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

            case 3:
                // The item is copied into a final local so the callbacks keep it even after
                // pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTaskListener callback = new TrackInfoTaskListener() {

                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    onTaskDone(item.uri, info);
                                }

                                // A null result is replaced with StreamInfo.empty(), so the dialog
                                // still opens, showing only the item title.
                                public void onTaskDone(String streamUri, final StreamInfo streamInfo) {
                                    wasCancelled();
                                    if (streamInfo != null) {
                                        showTrackInfo(item, streamInfo);
                                    } else {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                }

                                public void wasCancelled() {
                                    metadataTask = null;
                                    pendingItem = null;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null TrackInfo gives a null container, which leads to the
                                // item-title-and-description fallback below.
                                onTaskDone(item.uri, info != null ? new TrackInfoContainer(info, item) : null);
                            }

                            public void onTaskDone(String trackUri, final TrackInfoContainer container) {
                                wasCancelled();
                                if (container != null) {
                                    if (handler != null) {
                                        // The result is applied on the handler's looper. The
                                        // progress dialog is removed and the tags fill the fields.
                                        // A container's stream title is always empty, so the
                                        // shoutcast text ends up "".
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                removeDialog(3);
                                                if (container != null) {
                                                    String nl = System.getProperty("line.separator");
                                                    String text;
                                                    trackInfoTitle = container.title;
                                                    trackInfoArtist = container.artist;
                                                    trackInfoAlbum = container.album;
                                                    trackInfoYear = container.year;
                                                    if (!container.streamTitle.isEmpty()) {
                                                        text = container.streamTitle;
                                                        if (!container.streamInfo.isEmpty()) {
                                                            text += nl + nl + container.streamInfo;
                                                        }
                                                        trackInfoShoutcast = text;
                                                    } else {
                                                        trackInfoShoutcast = "";
                                                    }
                                                    trackInfoDescription = container.comment;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                    removeDialog(3);
                                                    metadataTask = null;
                                                    pendingItem = null;
                                                } else {
                                                    trackInfoTitle = item.title;
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                    trackInfoDescription = item.description;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                    removeDialog(3);
                                                    metadataTask = null;
                                                    pendingItem = null;
                                                }
                                            }
                                        });
                                    } else {
                                        // Without a handler, the progress dialog is removed and no
                                        // info dialog is shown.
                                        removeDialog(3);
                                        metadataTask = null;
                                        pendingItem = null;
                                    }
                                } else {
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                    removeDialog(3);
                                    metadataTask = null;
                                    pendingItem = null;
                                }
                            }

                            public void wasCancelled() {
                                metadataTask = null;
                                pendingItem = null;
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                String asset = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset items sit under the playlist folder when one is set.
                                // Example: folder "f" and uri "a.mp3" open "f/a.mp3". Without a
                                // playlist no folder is used.
                                if (folder != null && !"".equals(folder)) {
                                    asset = folder + "/" + asset;
                                }
                                // openFd throws IOException when the asset path can't be opened.
                                // The catch below still shows the item's own title and
                                // description.
                                AssetFileDescriptor descriptor = getAssets().openFd(asset);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                // Still show whatever track info we have
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            removeDialog(3);
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files are fetched by uri in the background.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, the progress dialog is removed so it doesn't stay up
                    // empty.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                metadataTask = null;
                                pendingItem = null;
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The progress dialog is indeterminate. Back cancels it, and the running task is cancelled
     * only when one exists, with the dialog then removed so the next showDialog(3) builds a fresh
     * one. The track info dialog inflates a new view into trackInfoView so onPrepareDialog fills
     * the live one. Its OK button and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the pending track info request
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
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

                dialog = trackInfoDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded. An EXPANDED status expands again. SAVED reloads
        // the file with a one-day limit (1000 × 60 × 60 × 24 = 86,400,000 ms). Any other status
        // leaves the list alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio257249_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist
                final long maxAgeMilliseconds = 1000 * 60 * 60 * 24; /* 1 day */
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets a flag that onPause clears.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is saved so a recreated screen knows a fetch was interrupted. The scroll
        // offset is read from the live view only while the dialog is showing, and onCreate
        // restores it with a default of 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {

            // Find the scrollable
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a bind is already done or under way. Until the
        // connection arrives, the refreshPlaybackUi call at the end does nothing.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playintent = new Intent("com.mivorio.dev661033.app964542.audio.action.START", null, this, AudioService.class);
            playintent.putExtra("com.mivorio.dev661033.app964542.extra.PLAYER_TYPE", 3);
            bindService(playintent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets it back to null, so registrations stay paired.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev661033.app964542.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app964542.Radio257249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev661033.app964542.Radio257249.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager isn't already saving or
        // expanding, so the two don't overlap.
        if (playlistExpandable)
        {
            if (!Radio257249_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The cache task is cancelled, the service is unbound, and all receivers are removed.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next refreshPlaybackUi look them up again and
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Uses the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
        // A background of -1 leaves the control bar's background as it is. The content colour goes
        // to applyToolbarColor, where -1 selects the theme colour.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is created before anything else, because onStart registers the
        // receivers through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio257249_activity_title);

        // The controls are inflated into the music_controls stub. With View.NO_ID, the
        // inflated layout gets no id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // If inflating the controls produces no view, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The play, pause and stop buttons are cached and routed to onClick.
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
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // A linear layout manager is attached; refreshPlaylistView and savePlaybackState use it
        // for the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name resource as not yet resolved.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean gettingTrackInfo = false;
        // The saved dialog text, the refresh flags and the status text are restored. The status
        // text is shown at once. A restored pending item marks an interrupted track info fetch.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean gotoCurrent = false;
        if (intent != null) {
            // The auto-play track is read only on a fresh start, so recreation doesn't start it
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            gotoCurrent = intent.getBooleanExtra("fromNotification", false);
        }

        // Play the first track on a fresh start that didn't come from the notification
        autoPlayPending = savedInstanceState == null && !gotoCurrent;
        // When the manager is still loading from an earlier instance, no new load starts. Only the
        // flags are computed on a fresh start, and the spinner is shown if an expand is running.
        if (Radio257249_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio257249_track_types, R.array.Radio257249_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Restore state
            if (Radio257249_PlaylistManager.isExpanding(this)) {

                updateRefreshItem();
            }
        }
        else {
            // The playlist isn't loading
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio257249_track_types, R.array.Radio257249_track_files);
            // An expandable playlist loads the saved file: a max age of 0 while track info is
            // being restored, one day otherwise. Otherwise the list is built straight from the
            // four resource arrays and shown at once.
            if (playlistExpandable) {
                refreshNeeded = true;
                final long maxAgeMilliseconds = 0;
                if (showingTrackInfo || gettingTrackInfo) {
                    loadPlaylist(maxAgeMilliseconds);
                } else {
                    final long MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24; /* 1 day */
                    loadPlaylist(MAX_AGE_MILLISECONDS);
                }
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio257249/radio_playlist_964542_661033_257249";
                expander = expander.withResources(
                        this,
                        R.array.Radio257249_track_files,
                        R.array.Radio257249_track_titles,
                        R.array.Radio257249_track_descriptions,
                        R.array.Radio257249_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // The volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded in lastRotation.
        WindowManager wm= (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colours are applied until onToolbarSwatchReady supplies swatch colours.
        applyToolbarColor(-1);

    }

    /**
     * A file's tags as the track info dialog shows them. A file has no stream title or station
     * info; its description is the track's own.
     */
    static final class TrackInfoContainer {
        final String title, artist, album, year, comment;
        /**
         * These empty values send the result callback in onPrepareDialog down the branch that
         * leaves the shoutcast text empty.
         */
        final String streamTitle = "", streamInfo = "";

        TrackInfoContainer(TrackInfo info, AudioItem item) {
            title = info.title;
            artist = info.artist;
            album = info.album;
            year = info.year;
            comment = item.description;
        }
    }
}
